/*
 * Compiles XSLT stylesheets, parses XML text into DOM documents and runs a compiled stylesheet
 * over a document, exposed to Rhino scripts as four functions on one binding object. The
 * stylesheet and document are handed to scripts as wrapped Java objects, and transform unwraps
 * them again. The only shared state is the transformer factory. setTransformer has to run before
 * createStylesheet for a chosen factory to compile a stylesheet. Every Java failure reaches the
 * script as a JavaScript Error carrying the exception's message.
 */
package io.apigee.trireme.util;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The 'xml-wrap' binding that trireme_xslt takes from process.binding(): compiles stylesheets
 * and runs them over parsed documents with javax.xml.transform.
 */
public class XmlWrap extends ScriptableObject
{
    /**
     * Stays null until setTransformer runs or the first createStylesheet creates the default. A
     * later setTransformer replaces it only for stylesheets compiled after that call.
     */
    private TransformerFactory factory;

    public XmlWrap(Scriptable scope)
    {
        setParentScope(scope);
        setPrototype(getObjectPrototype(scope));
        // Rhino calls these static methods with the object they were invoked on as thisObj, and
        // the casts to XmlWrap depend on that. DONTENUM keeps them out of for-in loops.
        defineFunctionProperties(new String[] { "setTransformer", "createStylesheet", "createDocument", "transform" },
                                 XmlWrap.class, DONTENUM);
    }

    @Override
    public String getClassName()
    {
        return "XmlWrap";
    }

    public static void setTransformer(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    {
        try {
            ((XmlWrap) thisObj).factory = TransformerFactory.newInstance(Context.toString(args[0]), null);
        } catch (Exception | TransformerFactoryConfigurationError e) {
            throw error(e);
        }
    }

    public static Object createStylesheet(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    {
        XmlWrap self = (XmlWrap) thisObj;
        try {
            // A stylesheet compiled without setTransformer uses whatever factory the JDK lookup
            // selects.
            if (self.factory == null) {
                self.factory = TransformerFactory.newInstance();
            }
            Templates templates = self.factory.newTemplates(new StreamSource(new StringReader(Context.toString(args[0]))));
            // Wrapping the Templates lets transform get it back with jsToJava and compile the
            // stylesheet only once however many times it runs.
            return Context.javaToJS(templates, self);
        } catch (Exception | TransformerFactoryConfigurationError e) {
            throw error(e);
        }
    }

    public static Object createDocument(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With namespace awareness, prefixed elements carry their namespace URIs, which the
            // stylesheet's patterns need to match them.
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(Context.toString(args[0]))));
            return Context.javaToJS(doc, thisObj);
        } catch (Exception e) {
            throw error(e);
        }
    }

    public static Object transform(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    {
        StringWriter out = new StringWriter();
        try {
            // A new Transformer per call keeps parameters from one call out of the next, while the
            // reusable compiled form stays in the Templates.
            Transformer transformer = ((Templates) Context.jsToJava(args[0], Templates.class)).newTransformer();
            Scriptable params = (Scriptable) args[2];
            for (Object id : params.getIds()) {
                // Each value is passed as a string, so {who: 5} sets who to "5".
                transformer.setParameter(id.toString(), Context.toString(ScriptRuntime.getObjectElem(params, id, cx)));
            }
            transformer.transform(new DOMSource((Document) Context.jsToJava(args[1], Document.class)), new StreamResult(out));
        } catch (Exception e) {
            throw error(e);
        }
        String result = out.toString();
        // The callback runs only after a successful transform and outside the try, so an exception
        // it throws propagates as it is. It always gets null as its error.
        if (args.length > 3 && args[3] instanceof Function) {
            ((Function) args[3]).call(cx, thisObj, thisObj, new Object[] { null, result });
        }
        return result;
    }

    private static RuntimeException error(Throwable e)
    {
        // Only the message survives; the exception type and cause are dropped, and a parse failure
        // yields just "XML document structures must start and end within the same entity."
        return ScriptRuntime.constructError("Error", e.getMessage());
    }
}
