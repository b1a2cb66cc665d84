// Stand-in for Oracle's oracle.xml.parser.schema.XMLSchema: a compiled XML Schema (a javax.xml.validation.Schema).
package oracle.xml.parser.schema;

import javax.xml.validation.Schema;

public class XMLSchema
{
  private final Schema schema;

  XMLSchema(Schema schema)
  {
    this.schema = schema;
  }

  public Schema getSchema()
  {
    return schema;
  }
}
