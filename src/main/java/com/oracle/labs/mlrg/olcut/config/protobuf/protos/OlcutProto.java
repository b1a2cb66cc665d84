/*
 * Holds the protobuf schema for the olcut configuration and provenance messages and exposes it at
 * runtime. A static initializer parses the embedded descriptor text into a FileDescriptor, then
 * looks up each top-level message type by position (0 through 10) and each map-entry type as the
 * first nested type of its parent. For every message it pairs that descriptor with a
 * FieldAccessorTable naming its fields. The descriptor must be built before any lookup, because
 * each lookup goes through getDescriptor(). The class holds only static state and is never
 * instantiated.
 */
package com.oracle.labs.mlrg.olcut.config.protobuf.protos;

/**
 * Static-only holder for the file descriptor plus one descriptor and one accessor table per
 * message; all of them are set once, in the static block below.
 */
public final class OlcutProto {
  /**
   * The private constructor blocks instantiation, since every member is static.
   */
  private OlcutProto() {}
  /**
   * This schema declares no extensions, so the lite overload leaves the registry untouched.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * The full-registry overload gives the same result as the lite one, so callers holding either
   * registry kind can call it.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast is required: ExtensionRegistry extends ExtensionRegistryLite, so an uncast call
    // would resolve to this same overload and recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor of the first top-level message; the static block assigns it from
   * getMessageTypes().get(0).
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_ConfigProto_descriptor;
  /**
   * Reflective accessors for ConfigProto, built from four camel-case field names: Properties,
   * Components, ConfigFile and SerializedObject.
   */
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_ConfigProto_fieldAccessorTable;
  /**
   * The map-entry type behind ConfigProto's properties field, read as nested type 0 of
   * ConfigProto. Its table names only Key and Value.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_ConfigProto_PropertiesEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_ConfigProto_PropertiesEntry_fieldAccessorTable;
  /**
   * ComponentProto's descriptor, at top-level index 1; it has the largest accessor table here,
   * with eleven field names.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_ComponentProto_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_ComponentProto_fieldAccessorTable;
  /**
   * ComponentProto has its own properties map entry, separate from ConfigProto's, so it keeps its
   * own descriptor and table.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_ComponentProto_PropertiesEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_ComponentProto_PropertiesEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_ConfigFileProto_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_ConfigFileProto_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_PropertyListProto_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_PropertyListProto_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_PropertyMapProto_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_PropertyMapProto_fieldAccessorTable;
  /**
   * Entry type for PropertyMapProto's Elements map, read as nested type 0 of PropertyMapProto.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_PropertyMapProto_ElementsEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_PropertyMapProto_ElementsEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_SerializedObjectProto_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_SerializedObjectProto_fieldAccessorTable;
  /**
   * Descriptor for RootProvenanceProto, at index 6. Its table names four repeated fields: Omp,
   * Smp, Mmp and Lmp.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_RootProvenanceProto_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_RootProvenanceProto_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_ObjectProvenanceProto_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_ObjectProvenanceProto_fieldAccessorTable;
  /**
   * Entry type for ObjectProvenanceProto's Values map, read as the first nested type of that
   * message.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_ObjectProvenanceProto_ValuesEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_ObjectProvenanceProto_ValuesEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_SimpleProvenanceProto_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_SimpleProvenanceProto_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_MapProvenanceProto_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_MapProvenanceProto_fieldAccessorTable;
  /**
   * MapProvenanceProto's Values entry, the second map with that name; it lives under a different
   * parent, so it has its own descriptor.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_MapProvenanceProto_ValuesEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_MapProvenanceProto_ValuesEntry_fieldAccessorTable;
  /**
   * ListProvenanceProto is the last top-level message, at index 10; it has no nested types.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_olcut_ListProvenanceProto_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_olcut_ListProvenanceProto_fieldAccessorTable;

  /**
   * Returns the parsed file descriptor. Any outside caller first triggers class initialization, so
   * the static block has already assigned the value by then.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final, but assigned exactly once, as the first step of the static block; every later
   * lookup in that block reads it through getDescriptor().
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor of olcut_proto.proto
    java.lang.String[] descriptorData = {
      "\n\021olcut_proto.proto\022\005olcut\"\211\002\n\013ConfigProt" +
      "o\0226\n\nproperties\030\001 \003(\0132\".olcut.ConfigProt" +
      "o.PropertiesEntry\022)\n\ncomponents\030\002 \003(\0132\025." +
      "olcut.ComponentProto\022+\n\013config_file\030\003 \003(" +
      "\0132\026.olcut.ConfigFileProto\0227\n\021serialized_" +
      "object\030\004 \003(\0132\034.olcut.SerializedObjectPro" +
      "to\0321\n\017PropertiesEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005va" +
      "lue\030\002 \001(\t:\0028\001\"\354\003\n\016ComponentProto\022\014\n\004name" +
      "\030\001 \001(\t\022\021\n\004type\030\002 \001(\tH\000\210\001\001\0229\n\nproperties\030" +
      "\003 \003(\0132%.olcut.ComponentProto.PropertiesE" +
      "ntry\022/\n\rlist_property\030\004 \003(\0132\030.olcut.Prop" +
      "ertyListProto\022-\n\014map_property\030\005 \003(\0132\027.ol" +
      "cut.PropertyMapProto\022\025\n\010override\030\006 \001(\tH\001" +
      "\210\001\001\022\027\n\nexportable\030\007 \001(\010H\002\210\001\001\022\027\n\nimportab" +
      "le\030\010 \001(\010H\003\210\001\001\022\026\n\tleaseTime\030\t \001(\003H\004\210\001\001\022\027\n" +
      "\nserialized\030\n \001(\tH\005\210\001\001\022\024\n\007entries\030\013 \001(\t" +
      "H\006\210\001\001\0321\n\017PropertiesEntry\022\013\n\003key\030\001 \001(\t\022\r\n" +
      "\005value\030\002 \001(\t:\0028\001B\007\n\005_typeB\013\n\t_overrideB\r" +
      "\n\013_exportableB\r\n\013_importableB\f\n\n_leaseTi" +
      "meB\r\n\013_serializedB\n\n\010_entries\".\n\017ConfigF" +
      "ileProto\022\014\n\004name\030\001 \001(\t\022\r\n\005value\030\002 \001(\t\"=\n" +
      "\021PropertyListProto\022\014\n\004name\030\001 \001(\t\022\014\n\004item" +
      "\030\002 \003(\t\022\014\n\004type\030\003 \003(\t\"\212\001\n\020PropertyMapProt" +
      "o\022\014\n\004name\030\001 \001(\t\0227\n\belements\030\002 \003(\0132%.olcu" +
      "t.PropertyMapProto.ElementsEntry\032/\n\rElem" +
      "entsEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001" +
      "\"E\n\025SerializedObjectProto\022\014\n\004name\030\001 \001(\t\022" +
      "\014\n\004type\030\002 \001(\t\022\020\n\blocation\030\003 \001(\t\"\274\001\n\023Root" +
      "ProvenanceProto\022)\n\003omp\030\001 \003(\0132\034.olcut.Obj" +
      "ectProvenanceProto\022)\n\003smp\030\002 \003(\0132\034.olcut." +
      "SimpleProvenanceProto\022&\n\003mmp\030\003 \003(\0132\031.olc" +
      "ut.MapProvenanceProto\022\'\n\003lmp\030\004 \003(\0132\032.olc" +
      "ut.ListProvenanceProto\"\336\001\n\025ObjectProvena" +
      "nceProto\022\r\n\005index\030\001 \001(\005\022\023\n\013object_name\030\002" +
      " \001(\t\022\031\n\021object_class_name\030\003 \001(\t\022\035\n\025prov" +
      "enance_class_name\030\004 \001(\t\0228\n\006values\030\005 \003(\0132" +
      "(.olcut.ObjectProvenanceProto.ValuesEntry" +
      "\032-\n\013ValuesEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 " +
      "\001(\005:\0028\001\"\213\001\n\025SimpleProvenanceProto\022\r\n\005ind" +
      "ex\030\001 \001(\005\022\013\n\003key\030\002 \001(\t\022\r\n\005value\030\003 \001(\t\022\022\n\n" +
      "additional\030\004 \001(\t\022\035\n\025provenance_class_nam" +
      "e\030\005 \001(\t\022\024\n\014is_reference\030\006 \001(\010\"\211\001\n\022MapProv" +
      "enanceProto\022\r\n\005index\030\001 \001(\005\0225\n\006values\030\002 \003" +
      "(\0132%.olcut.MapProvenanceProto.ValuesEntr" +
      "y\032-\n\013ValuesEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002" +
      " \001(\005:\0028\001\"4\n\023ListProvenanceProto\022\r\n\005index" +
      "\030\001 \001(\005\022\016\n\006values\030\002 \003(\005B5\n1com.oracle.lab" +
      "s.mlrg.olcut.config.protobuf.protosP\001b\006p" +
      "roto3"
    };
    // Parses the embedded descriptor strings into a FileDescriptor. The dependency array is empty,
    // so the schema is resolved without reference to any other proto file. A malformed string
    // would make this throw during class initialization.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Top-level types are fetched by position, in the order the schema declares them. If a message
    // is inserted or reordered in the schema, every later index here must shift to match, or
    // descriptors and tables will be paired with the wrong message.
    internal_static_olcut_ConfigProto_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // FieldAccessorTable resolves each camel-case name against the descriptor's fields in order.
    // So this array must list exactly the message's fields, in declaration order, or reflective
    // access will fail or bind the wrong field.
    internal_static_olcut_ConfigProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_ConfigProto_descriptor,
        new java.lang.String[] { "Properties", "Components", "ConfigFile", "SerializedObject", });
    // A map field is backed by a nested entry message. It is taken as nested type 0 here because
    // ConfigProto declares only that one nested type.
    internal_static_olcut_ConfigProto_PropertiesEntry_descriptor =
      internal_static_olcut_ConfigProto_descriptor.getNestedTypes().get(0);
    internal_static_olcut_ConfigProto_PropertiesEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_ConfigProto_PropertiesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_olcut_ComponentProto_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Eleven names for eleven fields. Several of them (Type, Override, Exportable, Importable,
    // LeaseTime, Serialized, Entries) are optional scalars in the schema, but each still gets a
    // single accessor entry here under its plain name.
    internal_static_olcut_ComponentProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_ComponentProto_descriptor,
        new java.lang.String[] { "Name", "Type", "Properties", "ListProperty", "MapProperty", "Override", "Exportable", "Importable", "LeaseTime", "Serialized", "Entries", });
    // Same pattern as ConfigProto: the properties entry is ComponentProto's only nested type, so
    // index 0 is its map entry.
    internal_static_olcut_ComponentProto_PropertiesEntry_descriptor =
      internal_static_olcut_ComponentProto_descriptor.getNestedTypes().get(0);
    internal_static_olcut_ComponentProto_PropertiesEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_ComponentProto_PropertiesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_olcut_ConfigFileProto_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_olcut_ConfigFileProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_ConfigFileProto_descriptor,
        new java.lang.String[] { "Name", "Value", });
    internal_static_olcut_PropertyListProto_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // PropertyListProto's Item and Type are both repeated string lists, so each name maps to a
    // list accessor rather than a single value.
    internal_static_olcut_PropertyListProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_PropertyListProto_descriptor,
        new java.lang.String[] { "Name", "Item", "Type", });
    internal_static_olcut_PropertyMapProto_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_olcut_PropertyMapProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_PropertyMapProto_descriptor,
        new java.lang.String[] { "Name", "Elements", });
    // Nested index 0 again; PropertyMapProto has just the one map-entry type, for its Elements
    // field.
    internal_static_olcut_PropertyMapProto_ElementsEntry_descriptor =
      internal_static_olcut_PropertyMapProto_descriptor.getNestedTypes().get(0);
    internal_static_olcut_PropertyMapProto_ElementsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_PropertyMapProto_ElementsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_olcut_SerializedObjectProto_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_olcut_SerializedObjectProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_SerializedObjectProto_descriptor,
        new java.lang.String[] { "Name", "Type", "Location", });
    internal_static_olcut_RootProvenanceProto_descriptor =
      getDescriptor().getMessageTypes().get(6);
    // Each of the four names maps to a repeated message field, one list for each provenance
    // message kind.
    internal_static_olcut_RootProvenanceProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_RootProvenanceProto_descriptor,
        new java.lang.String[] { "Omp", "Smp", "Mmp", "Lmp", });
    internal_static_olcut_ObjectProvenanceProto_descriptor =
      getDescriptor().getMessageTypes().get(7);
    // ObjectProvenanceProto has five names; the last, Values, is a map whose entry descriptor is
    // set up directly below.
    internal_static_olcut_ObjectProvenanceProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_ObjectProvenanceProto_descriptor,
        new java.lang.String[] { "Index", "ObjectName", "ObjectClassName", "ProvenanceClassName", "Values", });
    internal_static_olcut_ObjectProvenanceProto_ValuesEntry_descriptor =
      internal_static_olcut_ObjectProvenanceProto_descriptor.getNestedTypes().get(0);
    internal_static_olcut_ObjectProvenanceProto_ValuesEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_ObjectProvenanceProto_ValuesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_olcut_SimpleProvenanceProto_descriptor =
      getDescriptor().getMessageTypes().get(8);
    // SimpleProvenanceProto has no map or nested type, so it needs only its top-level descriptor
    // and this six-name table.
    internal_static_olcut_SimpleProvenanceProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_SimpleProvenanceProto_descriptor,
        new java.lang.String[] { "Index", "Key", "Value", "Additional", "ProvenanceClassName", "IsReference", });
    internal_static_olcut_MapProvenanceProto_descriptor =
      getDescriptor().getMessageTypes().get(9);
    internal_static_olcut_MapProvenanceProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_MapProvenanceProto_descriptor,
        new java.lang.String[] { "Index", "Values", });
    // Nested index 0 on MapProvenanceProto; the names are the same as ObjectProvenanceProto's
    // entry, but the parent message differs.
    internal_static_olcut_MapProvenanceProto_ValuesEntry_descriptor =
      internal_static_olcut_MapProvenanceProto_descriptor.getNestedTypes().get(0);
    internal_static_olcut_MapProvenanceProto_ValuesEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_MapProvenanceProto_ValuesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_olcut_ListProvenanceProto_descriptor =
      getDescriptor().getMessageTypes().get(10);
    // Last lookup in the block. Index 10 means the schema declares eleven top-level messages, all
    // eleven set up above.
    internal_static_olcut_ListProvenanceProto_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_olcut_ListProvenanceProto_descriptor,
        new java.lang.String[] { "Index", "Values", });
  }
}
