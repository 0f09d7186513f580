/*
 * Implements a JavaScript module for XSLT work that compiles stylesheets and transforms documents
 * through the native binding returned by process.binding("xml-wrap"). A single class stands for
 * every function in the module. The int functionId, fixed when an instance is built, chooses which
 * static body call() runs and what the name, parameter and variable getters report. Running the
 * script yields the module function (id 1), and calling that function creates setTransformer,
 * compileStylesheet, transform and checkInput in its activation, stores the binding there, and
 * exports three of them. The inner functions find binding, checkInput, Buffer and Error by name
 * through their parent scope, so they only work after the module function has run.
 */
package io.apigee.trireme.util.scripts;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.optimizer.OptRuntime;

/**
 * Extends NativeFunction and implements Script so that one object can be run as a script or called
 * as any of the module's functions; functionId is its only per-instance state.
 */
public class trireme_xslt extends NativeFunction implements Script {
    // Accepts only a string or a Buffer, otherwise throws an Error naming the input
    private static Object callCheckInput(trireme_xslt self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // The parent scope is the module function's activation, which is where Buffer and Error
        // are looked up by name.
        Scriptable parentScope = self.getParentScope();
        // Padding makes args[0] and args[1] exist. With no arguments, input is undefined, the
        // check fails, and the message becomes "undefined must be a string or a Buffer" through
        // JavaScript string addition.
        if (args.length <= 1) args = ScriptRuntime.padArguments(args, 2);
        Object input = args[0];
        Object name = args[1];
        // The first test matches only string primitives by their typeof result, and the second
        // walks the prototype chain against the Buffer constructor.
        if (!(ScriptRuntime.shallowEq(ScriptRuntime.typeof(input), "string") || ScriptRuntime.instanceOf(input, ScriptRuntime.name(cx, parentScope, "Buffer"), cx))) {
            Scriptable errObj = ScriptRuntime.newObject(ScriptRuntime.name(cx, parentScope, "Error"), cx, parentScope, new Object[] {
                        ScriptRuntime.add(name, " must be a string or a Buffer")
                        });
            // The exception carries the Error object as its value, so a JavaScript catch block
            // receives the Error itself.
            throw new JavaScriptException(errObj, "", 77);
        }
        return Undefined.instance;
    }

    /**
     * Hands transformerClass to binding.setTransformer and returns undefined whatever the binding
     * returns.
     */
    private static Object callSetTransformer(trireme_xslt self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        Scriptable parentScope = self.getParentScope();
        if (args.length <= 0) args = ScriptRuntime.padArguments(args, 1);
        Object transformerClass = args[0];
        // getPropFunctionAndThis records binding as the receiver and lastStoredScriptable reads it
        // back, so the method runs with this set to binding; the two calls must stay adjacent and
        // in this order.
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, "binding"), "setTransformer", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), transformerClass, cx, parentScope);
        return Undefined.instance;
    }

    /**
     * Returns whatever binding.createStylesheet produces, but only after checkInput has rejected
     * anything that is not a string or a Buffer; transform later hands this value on to
     * binding.transform.
     */
    private static Object callCompileStylesheet(trireme_xslt self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        Scriptable parentScope = self.getParentScope();
        if (args.length <= 0) args = ScriptRuntime.padArguments(args, 1);
        Object stylesheet = args[0];
        // The label "stylesheet" becomes the start of checkInput's error message.
        OptRuntime.callName(new Object[] { stylesheet, "stylesheet" }, "checkInput", cx, parentScope);
        return OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, "binding"), "createStylesheet", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), stylesheet, cx, parentScope);
    }

    /**
     * transform(stylesheet, document, params, callback) gets its own activation so that its
     * parameters and the locals parameters, parsedDoc, cb and result are named variables. The
     * callback wrapper (id 5) is created with this activation as its parent. Without a callback
     * the result is returned directly; with one, undefined is returned.
     */
    private static Object callTransform(trireme_xslt self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Arguments are bound to names in the order getParamOrVarName gives; entering the
        // activation is paired with the exit in the finally block.
        final Scriptable arguments = ScriptRuntime.createFunctionActivation(self, self.getParentScope(), args, false);
        ScriptRuntime.enterActivationFunction(cx, arguments);
        try {
            // Any falsy stylesheet, such as null, undefined or 0, is rejected before anything else
            // runs.
            if (!ScriptRuntime.toBoolean(ScriptRuntime.name(cx, arguments, "stylesheet"))) {
                Scriptable errObj = ScriptRuntime.newObject(ScriptRuntime.name(cx, arguments, "Error"), cx, arguments, new Object[] {
                            "stylesheet must be set"
                        });
                throw new JavaScriptException(errObj, "", 36);
            }
            // A function in the third position is taken as the callback
            if (ScriptRuntime.shallowEq(ScriptRuntime.typeofName(arguments, "params"), "function")) {
                // The function is copied into callback before params is cleared, and that order
                // matters. For example, transform(s, doc, fn) ends with callback set to fn and
                // params undefined.
                ScriptRuntime.setName(ScriptRuntime.bind(cx, arguments, "callback"), ScriptRuntime.name(cx, arguments, "params"), cx, arguments, "callback");
                ScriptRuntime.setName(ScriptRuntime.bind(cx, arguments, "params"), ScriptRuntime.name(cx, arguments, "undefined"), cx, arguments, "params");
            }
            // Only a truthy params is type-checked, so null and undefined get the defaults below;
            // an array passes because its typeof is "object".
            if (ScriptRuntime.toBoolean(ScriptRuntime.name(cx, arguments, "params")) && !ScriptRuntime.shallowEq(ScriptRuntime.typeofName(arguments, "params"), "object")) {
                Scriptable errObj = ScriptRuntime.newObject(ScriptRuntime.name(cx, arguments, "Error"), cx, arguments, new Object[] {
                            "parameters must be an object"
                        });
                throw new JavaScriptException(errObj, "", 43);
            }
            // A falsy callback skips this check and later selects the synchronous path.
            if (ScriptRuntime.toBoolean(ScriptRuntime.name(cx, arguments, "callback")) && !ScriptRuntime.shallowEq(ScriptRuntime.typeofName(arguments, "callback"), "function")) {
                Scriptable errObj = ScriptRuntime.newObject(ScriptRuntime.name(cx, arguments, "Error"), cx, arguments, new Object[] {
                            "callback must be a function"
                        });
                throw new JavaScriptException(errObj, "", 46);
            }
            // This check sits outside the inner try, so an invalid document throws to the caller
            // even when a callback was given.
            OptRuntime.callName(new Object[] {
                    ScriptRuntime.name(cx, arguments, "document"), "document"
                    }, "checkInput", cx, arguments);
            // Parameter defaults
            ScriptRuntime.setName(ScriptRuntime.bind(cx, arguments, "parameters"), ScriptRuntime.toBoolean(ScriptRuntime.name(cx, arguments, "params")) ? ScriptRuntime.name(cx, arguments, "params") : ScriptRuntime.newObjectLiteral(ScriptRuntime.emptyArgs, ScriptRuntime.emptyArgs, null, cx, arguments), cx, arguments, "parameters");

            // Failures go to the callback when there is one, otherwise they are rethrown
            try {
                // Parsing runs inside the try, so a createDocument failure goes to the callback
                // when one exists.
                ScriptRuntime.setName(ScriptRuntime.bind(cx, arguments, "parsedDoc"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, arguments, "binding"), "createDocument", cx, arguments), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.name(cx, arguments, "document"), cx, arguments), cx, arguments, "parsedDoc");
                if (ScriptRuntime.toBoolean(ScriptRuntime.name(cx, arguments, "callback"))) {
                    // The wrapper is created only when there is a callback; otherwise cb stays
                    // undefined and is passed to binding.transform as undefined.
                    ScriptRuntime.setName(ScriptRuntime.bind(cx, arguments, "cb"), new trireme_xslt(arguments, cx, 5), cx, arguments, "cb");
                }
                ScriptRuntime.setName(ScriptRuntime.bind(cx, arguments, "result"), OptRuntime.callN(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, arguments, "binding"), "transform", cx, arguments), ScriptRuntime.lastStoredScriptable(cx), new Object[] {
                        ScriptRuntime.name(cx, arguments, "stylesheet"),
                        ScriptRuntime.name(cx, arguments, "parsedDoc"),
                        ScriptRuntime.name(cx, arguments, "parameters"),
                        ScriptRuntime.name(cx, arguments, "cb")
                        }, cx, arguments), cx, arguments, "result");
                // When cb is set, result is discarded and control falls through to return
                // undefined.
                if (!ScriptRuntime.toBoolean(ScriptRuntime.name(cx, arguments, "cb"))) {
                    return ScriptRuntime.name(cx, arguments, "result");
                }
            } catch (JavaScriptException | EvaluatorException | EcmaError e) {
                // The caught exception is bound to err in a new scope that is entered as a
                // with-scope; leaveWith afterwards restores the activation for later name lookups.
                Scriptable catchScope = ScriptRuntime.enterWith(ScriptRuntime.newCatchScope(e, null, "err", cx, arguments), cx, arguments);
                if (!ScriptRuntime.toBoolean(ScriptRuntime.name(cx, catchScope, "callback"))) {
                    // Without a callback, the original error value is rethrown to the caller.
                    throw new JavaScriptException(ScriptRuntime.name(cx, catchScope, "err"), "", 70);
                }
                // The callback receives the error as its only argument.
                OptRuntime.callName(new Object[] {
                        ScriptRuntime.name(cx, catchScope, "err")
                        }, "callback", cx, catchScope);
                ScriptRuntime.leaveWith(catchScope);
            }
        } finally {
            ScriptRuntime.exitActivationFunction(cx);
        }
        // Reached only when a callback exists, whether the transform succeeded or its error was
        // passed to the callback.
        return Undefined.instance;
    }

    // Wraps the user callback passed to binding.transform
    private static Object callCallbackWrapper(trireme_xslt self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        Scriptable parentScope = self.getParentScope();
        // Padding turns missing arguments into undefined, so callback always gets exactly two, err
        // then result.
        if (args.length <= 1) args = ScriptRuntime.padArguments(args, 2);
        Object err = args[0];
        Object result = args[1];
        OptRuntime.callName(new Object[] { err, result }, "callback", cx, parentScope);
        return Undefined.instance;
    }

    private final void initFunction6(Context cx, Scriptable scope)
    {
        initScriptFunction(cx, scope);
    }
    /**
     * initScript declares the script's top-level names in scope. It then returns the module
     * function (id 1), with scope as its parent, without calling it.
     */
    private static Object runScript(final trireme_xslt self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        ScriptRuntime.initScript(self, thisObj, cx, scope, false);
        return new trireme_xslt(scope, cx, 1);
    }
    /**
     * The module function receives exports, require, module, __filename and __dirname. Its locals
     * are binding and the four inner functions.
     */
    private static Object runModule(final trireme_xslt self, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        final Scriptable arguments = ScriptRuntime.createFunctionActivation(self, self.getParentScope(), args, false);
        ScriptRuntime.enterActivationFunction(cx, arguments);
        try {
            // All four functions are created before any other statement runs, each with this
            // activation as its parent, so checkInput exists before any exported function can call
            // it.
            OptRuntime.initFunction(new trireme_xslt(arguments, cx, 2), FunctionNode.FUNCTION_STATEMENT, arguments, cx);
            OptRuntime.initFunction(new trireme_xslt(arguments, cx, 3), FunctionNode.FUNCTION_STATEMENT, arguments, cx);
            OptRuntime.initFunction(new trireme_xslt(arguments, cx, 4), FunctionNode.FUNCTION_STATEMENT, arguments, cx);
            OptRuntime.initFunction(new trireme_xslt(arguments, cx, 6), FunctionNode.FUNCTION_STATEMENT, arguments, cx);
            // process.binding is called with process as this. The result lives only in this
            // activation, where the inner functions read it.
            ScriptRuntime.setName(ScriptRuntime.bind(cx, arguments, "binding"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, arguments, "process"), "binding", cx, arguments), ScriptRuntime.lastStoredScriptable(cx), "xml-wrap", cx, arguments), cx, arguments, "binding");
// module.exports.setTransformer = setTransformer;
            ScriptRuntime.setObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, arguments, "module"), "exports", cx, arguments), "setTransformer", ScriptRuntime.name(cx, arguments, "setTransformer"), cx, arguments);
// module.exports.compileStylesheet = compileStylesheet;
            ScriptRuntime.setObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, arguments, "module"), "exports", cx, arguments), "compileStylesheet", ScriptRuntime.name(cx, arguments, "compileStylesheet"), cx, arguments);
// module.exports.transform = transform;
            ScriptRuntime.setObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, arguments, "module"), "exports", cx, arguments), "transform", ScriptRuntime.name(cx, arguments, "transform"), cx, arguments);
        } finally {
            ScriptRuntime.exitActivationFunction(cx);
        }
        return Undefined.instance;
    }
    /**
     * Each initFunctionN only calls initScriptFunction with the given scope as parent; they differ
     * only in which id uses them.
     */
    private final void initFunction1(Context cx, Scriptable scope)
    {
        initScriptFunction(cx, scope);
    }
    private final void initFunction2(Context cx, Scriptable scope)
    {
        initScriptFunction(cx, scope);
    }
    private final void initFunction3(Context cx, Scriptable scope)
    {
        initScriptFunction(cx, scope);
    }
    private final void initFunction4(Context cx, Scriptable scope)
    {
        initScriptFunction(cx, scope);
    }
    private final void initFunction5(Context cx, Scriptable scope)
    {
        initScriptFunction(cx, scope);
    }
    /**
     * Holds 0 for the top-level script, 1 for the module function and 2 to 6 for the inner
     * functions.
     */
    private int functionId;
    /**
     * Any id outside 2 to 6, including 0 and 1, goes through initFunction1.
     */
    public trireme_xslt(Scriptable scope, Context cx, int id)
    {
        functionId = id;
        switch (id) {
            case 2:
                initFunction2(cx, scope);
                return;
            case 3:
                initFunction3(cx, scope);
                return;
            case 4:
                initFunction4(cx, scope);
                return;
            case 5:
                initFunction5(cx, scope);
                return;
            case 6:
                initFunction6(cx, scope);
                return;
            default:
                initFunction1(cx, scope);
                return;
        }
    }
    /**
     * Skips initScriptFunction; main uses this form to run the top-level script.
     */
    public trireme_xslt()
    {
        functionId = 0;
    }
    public static void main(String[] args)
    {
        // OptRuntime.main runs this object as a program with the given command-line arguments.
        OptRuntime.main(new trireme_xslt(), args);
    }
    /**
     * Runs with scope as both scope and this, and with null arguments.
     */
    @Override
    public final Object exec(Context cx, Scriptable scope)
    {
        return call(cx, scope, scope, null);
    }
    public final Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // When there is no active top call, doTopCall sets one up and re-enters call, so the
        // switch below always runs inside a top call.
        if (!ScriptRuntime.hasTopCall(cx)) {
            return ScriptRuntime.doTopCall(this,cx,scope,thisObj,args,false);
        }
        // Id 0 and any other unmatched id fall to runScript.
        switch (functionId) {
            case 1:
                return runModule(this, cx, scope, thisObj, args);
            case 2:
                return callSetTransformer(this, cx, scope, thisObj, args);
            case 3:
                return callCompileStylesheet(this, cx, scope, thisObj, args);
            case 4:
                return callTransform(this, cx, scope, thisObj, args);
            case 5:
                return callCallbackWrapper(this, cx, scope, thisObj, args);
            case 6:
                return callCheckInput(this, cx, scope, thisObj, args);
            default:
                return runScript(this, cx, scope, thisObj, args);
        }
    }
    public int getLanguageVersion()
    {
        return Context.VERSION_1_8;
    }
    /**
     * Ids 1 and 5 have no function name and return an empty name.
     */
    public String getFunctionName()
    {
        switch (functionId)
     {
            case 2:
                return "setTransformer";

            case 3:
                return "compileStylesheet";

            case 4:
                return "transform";

            case 6:
                return "checkInput";
        }
        return "";
    }
    /**
     * Counts declared parameters only. For example, 5 for the module function (exports, require,
     * module, __filename, __dirname) and 4 for transform.
     */
    public int getParamCount()
    {
        switch (functionId)
        {
            case 1:
                return 5;

            case 2:
                return 1;

            case 3:
                return 1;

            case 4:
                return 4;

            case 5:
                return 2;

            case 6:
                return 2;
        }
        return 0;
    }
    /**
     * Adds locals to the parameters. For the module function, 10 is 5 parameters plus binding and
     * the four functions; for transform, 8 is 4 parameters plus parameters, parsedDoc, cb and
     * result. These counts must match the indexes in getParamOrVarName.
     */
    public int getParamAndVarCount()
    {
        switch (functionId)
        {
            case 1:
                return 10;

            case 2:
                return 1;

            case 3:
                return 1;

            case 4:
                return 8;

            case 5:
                return 2;

            case 6:
                return 2;
        }
        return 0;
    }
    /**
     * Index 0 reaches the fall-through return of each case: exports, stylesheet, err or input.
     * Null is returned only for ids without a case.
     */
    public String getParamOrVarName(int index)
    {
        switch (functionId)
     {
            case 1:
                switch (index) {
                    case 1:
                        return "require";

                    case 2:
                        return "module";

                    case 3:
                        return "__filename";

                    case 4:
                        return "__dirname";

                    case 5:
                        return "binding";

                    case 6:
                        return "setTransformer";

                    case 7:
                        return "compileStylesheet";

                    case 8:
                        return "transform";

                    case 9:
                        return "checkInput";
                }
                return "exports";

            case 2:
                return "transformerClass";

            case 3:
                return "stylesheet";

            case 4:
                switch (index) {
                    case 1:
                        return "document";

                    case 2:
                        return "params";

                    case 3:
                        return "callback";

                    case 4:
                        return "parameters";

                    case 5:
                        return "parsedDoc";

                    case 6:
                        return "cb";

                    case 7:
                        return "result";
                }
                return "stylesheet";

            case 5:
                switch (index) {
                    case 1:
                        return "result";
                }
                return "err";

            case 6:
                switch (index) {
                    case 1:
                        return "name";
                }
                return "input";
        }
        return null;
    }
    public String getEncodedSource()
    {
        switch (functionId) {
            case 1:
                return ""
                        .substring(2, 1290);
            case 2:
                return ""
                        .substring(105, 194);
            case 3:
                return ""
                        .substring(196, 320);
            case 4:
                return ""
                        .substring(322, 1001);
            case 5:
                return ""
                        .substring(790, 839);
            case 6:
                return ""
                        .substring(1003, 1129);
            default:
                return ""
                        .substring(0, 1294);
        }
    }
    /**
     * Every branch returns false, so no parameter or variable of any function is treated as
     * constant.
     */
    public boolean getParamOrVarConst(int index)
    {
        switch (functionId)
        {
            case 1: switch (index) {
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                case 4:
                    return false;
                case 5:
                    return false;
                case 6:
                    return false;
                case 7:
                    return false;
                case 8:
                    return false;
                case 9:
                    return false;
                
            }
            return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4: switch (index) {
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                case 4:
                    return false;
                case 5:
                    return false;
                case 6:
                    return false;
                case 7:
                    return false;
                
            }
            return false;
            case 5: switch (index) {
                case 1:
                    return false;
                
            }
            return false;
            case 6: switch (index) {
                case 1:
                    return false;
                
            }
            return false;
        }
        return false;
    }
}
