/*
 * Stand-in for the module's real host, a Node-style JavaScript host on Rhino, which is not used here.
 * It does the host's part and no more: process.binding('xml-wrap'), a plain Buffer, console.log and
 * require('trireme-xslt'), and runs a script file with them.
 */
package io.apigee.trireme.host;

import io.apigee.trireme.util.XmlWrap;
import io.apigee.trireme.util.scripts.trireme_xslt;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.StringJoiner;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptHost
{
    /**
     * This Buffer only keeps String(text) and returns it from toString, unlike Node's Buffer,
     * which holds bytes: new Buffer(5) gives five bytes in Node but the text "5" here.
     */
    private static final String BUFFER =
        "function Buffer(text) { this.text = String(text); }\n"
        + "Buffer.prototype.toString = function() { return this.text; };\n";

    private final Scriptable scope;
    private final Function require;
    private Object xslt;

    public ScriptHost(Context cx)
    {
        scope = cx.initStandardObjects();
        XmlWrap binding = new XmlWrap(scope);
        Scriptable process = cx.newObject(scope);
        ScriptableObject.putProperty(process, "binding", new LambdaFunction(scope, "binding", 1, (c, s, t, args) -> {
            String name = ScriptRuntime.toString(args, 0);
            if ("xml-wrap".equals(name)) {
                return binding;
            }
            throw ScriptRuntime.constructError("Error", "No such binding: " + name);
        }));
        ScriptableObject.putProperty(scope, "process", process);

        Scriptable console = cx.newObject(scope);
        ScriptableObject.putProperty(console, "log", new LambdaFunction(scope, "log", 0, (c, s, t, args) -> {
            StringJoiner line = new StringJoiner(" ");
            for (Object arg : args) {
                line.add(Context.toString(arg));
            }
            System.out.println(line);
            return Context.getUndefinedValue();
        }));
        ScriptableObject.putProperty(scope, "console", console);

        require = new LambdaFunction(scope, "require", 1, (c, s, t, args) -> require(c, ScriptRuntime.toString(args, 0)));
        ScriptableObject.putProperty(scope, "require", require);
        cx.evaluateString(scope, BUFFER, "Buffer", 1, null);
    }

    private Object require(Context cx, String id)
    {
        // Only this one module resolves, unlike Node's require, which also finds built-in modules
        // and files on its search paths.
        if (!"trireme-xslt".equals(id)) {
            throw ScriptRuntime.constructError("Error", "Cannot find module '" + id + "'");
        }
        if (xslt == null) {
            Function moduleFunction = (Function) new trireme_xslt().exec(cx, scope);
            Scriptable module = cx.newObject(scope);
            Scriptable exports = cx.newObject(scope);
            ScriptableObject.putProperty(module, "exports", exports);
            moduleFunction.call(cx, scope, exports, new Object[] { exports, require, module, "trireme_xslt.js", "." });
            xslt = ScriptableObject.getProperty(module, "exports");
        }
        return xslt;
    }

    /** Runs a script in the host's scope and returns its last value. */
    public Object run(Context cx, String source, String name)
    {
        return cx.evaluateString(scope, source, name, 1, null);
    }

    public static void main(String[] args) throws IOException
    {
        Context cx = Context.enter();
        try {
            new ScriptHost(cx).run(cx, Files.readString(Paths.get(args[0])), args[0]);
        } catch (RhinoException e) {
            System.err.println(e.details());
            System.exit(1);
        } finally {
            Context.exit();
        }
    }
}
