/*
 * Drives the trireme-xslt module through a ScriptHost and checks output strings and error
 * messages. Each test enters a fresh Rhino Context and host, then evaluates PRELUDE followed by
 * its own script, whose last value is the result.
 */
package io.apigee.trireme.util;

import static org.junit.Assert.assertEquals;

import io.apigee.trireme.host.ScriptHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;

public class XmlWrapTest
{
    /**
     * Text output: the template for each i writes $who, then its text, then ";". So doc gives
     * "1;2;" with no parameters and "x1;x2;" with who set to 'x'.
     */
    private static final String PRELUDE =
        "var x = require('trireme-xslt');\n"
        + "var xsl = '<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:output method=\"text\"/><xsl:param name=\"who\"/>"
        + "<xsl:template match=\"/r\"><xsl:apply-templates/></xsl:template>"
        + "<xsl:template match=\"i\"><xsl:value-of select=\"$who\"/><xsl:value-of select=\".\"/>;</xsl:template>"
        + "</xsl:stylesheet>';\n"
        + "var doc = '<r><i>1</i><i>2</i></r>';\n"
        + "var ss = x.compileStylesheet(xsl);\n";

    private Context cx;
    private ScriptHost host;

    @Before
    public void enter()
    {
        cx = Context.enter();
        host = new ScriptHost(cx);
    }

    @After
    public void exit()
    {
        // Context.enter binds the context to the current thread, so every test releases it here.
        Context.exit();
    }

    private String run(String script)
    {
        return Context.toString(host.run(cx, PRELUDE + script, "test.js"));
    }

    private String error(String script)
    {
        // The script's value is 'no error' if nothing is thrown, the message if an Error is
        // thrown, or a marked string for any other thrown value. A bare throw therefore fails the
        // assertion instead of passing.
        return run("try { " + script + "; 'no error' } catch (e) { e instanceof Error ? e.message : 'not an Error: ' + e }");
    }

    @Test
    public void stringsAndBuffersTransform()
    {
        assertEquals("1;2;", run("x.transform(ss, doc)"));
        // Buffers built from the same text must give the same result as plain strings.
        assertEquals("1;2;", run("x.transform(x.compileStylesheet(new Buffer(xsl)), new Buffer(doc))"));
    }

    @Test
    public void parametersWithoutCallbackReturnOutput()
    {
        assertEquals("x1;x2;", run("x.transform(ss, doc, {who: 'x'})"));
    }

    @Test
    public void parametersAndCallback()
    {
        // The callback receives null as its error, so e + ' ' + r is "null x1;x2;".
        assertEquals("null x1;x2;", run("var out; x.transform(ss, doc, {who: 'x'}, function(e, r) { out = e + ' ' + r; }); out"));
    }

    @Test
    public void malformedDocumentReachesCallbackOrIsThrown()
    {
        // With a callback, the parse failure is expected as an Error argument, whose string form
        // adds the "Error: " prefix.
        assertEquals("Error: XML document structures must start and end within the same entity.",
                     run("var out; x.transform(ss, '<r><i>', function(e, r) { out = e instanceof Error && e + ''; }); out"));
        assertEquals("XML document structures must start and end within the same entity.", error("x.transform(ss, '<r>')"));
    }

    @Test
    public void compileStylesheetRefusesBadInput()
    {
        assertEquals("stylesheet must be a string or a Buffer", error("x.compileStylesheet(3)"));
        assertEquals("line 1: Required attribute 'select' is missing.",
                     error("x.compileStylesheet(xsl.replace('select=\"$who\"', ''))"));
    }

    @Test
    public void setTransformer()
    {
        // Names the XSLTC factory class that ships inside the JDK, so the transform output must be
        // unchanged.
        assertEquals("1;2;", run("x.setTransformer('com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl');"
                                 + "x.transform(x.compileStylesheet(xsl), doc)"));
        // setTransformer itself throws here, so compileStylesheet never runs.
        assertEquals("Provider no.such.Factory not found",
                     error("x.setTransformer('no.such.Factory'); x.compileStylesheet(xsl)"));
    }

    @Test
    public void transformChecksItsArguments()
    {
        // Each line puts a wrong value in one argument position and expects that argument's own
        // message.
        assertEquals("stylesheet must be set", error("x.transform(null, doc)"));
        assertEquals("parameters must be an object", error("x.transform(ss, doc, 'p')"));
        assertEquals("callback must be a function", error("x.transform(ss, doc, {}, 7)"));
        assertEquals("document must be a string or a Buffer", error("x.transform(ss, 5)"));
    }
}
