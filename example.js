// Run with: mvn -q compile exec:java -Dexec.args=example.js
var xslt = require('trireme-xslt');

var stylesheet = xslt.compileStylesheet(
    '<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">' +
    '<xsl:output method="text"/>' +
    '<xsl:param name="who" select="\'nobody\'"/>' +
    '<xsl:template match="/list"><xsl:apply-templates select="item"/></xsl:template>' +
    '<xsl:template match="item"><xsl:value-of select="$who"/> has <xsl:value-of select="."/>; </xsl:template>' +
    '</xsl:stylesheet>');
var document = '<list><item>a pen</item><item>a book</item></list>';

console.log(xslt.transform(stylesheet, document, {who: 'Ann'}));
xslt.transform(stylesheet, new Buffer(document), function(err, result) {
    console.log(err, result);
});
