/*
 * Round-trips a protobuf ConfigProto through toByteArray and parseFrom to show that serialization
 * loses nothing. The message mixes global properties, a component with scalar, list and map
 * properties and flags, a config file entry and a serialized object entry, and each of these is
 * read back after parsing.
 */
package com.oracle.labs.mlrg.olcut.config.protobuf.protos;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job #1: an OLCUT configuration survives serialize and parse. */
class ConfigProtoTest {
    @Test
    void roundTrip() throws Exception {
        ConfigProto config = ConfigProto.newBuilder()
                .putProperties("home", "/opt/olcut")
                .addComponents(ComponentProto.newBuilder()
                        .setName("solver").setType("com.example.Solver")
                        .putProperties("effort", "HIGH")
                        .addListProperty(PropertyListProto.newBuilder().setName("stops").addItem("a").addItem("b"))
                        .addMapProperty(PropertyMapProto.newBuilder().setName("costs").putElements("a-b", "3.5"))
                        .setExportable(true).setLeaseTime(60000L))
                .addConfigFile(ConfigFileProto.newBuilder().setName("base").setValue("base.xml"))
                .addSerializedObject(SerializedObjectProto.newBuilder()
                        .setName("model").setType("com.example.Model").setLocation("/tmp/model.ser"))
                .build();

        ConfigProto parsed = ConfigProto.parseFrom(config.toByteArray());

        // Generated protobuf messages compare by field values, so this one check covers the whole
        // message; the checks after it confirm that individual getters return the built values.
        assertEquals(config, parsed);
        assertEquals("/opt/olcut", parsed.getPropertiesOrThrow("home"));
        ComponentProto c = parsed.getComponents(0);
        assertEquals("com.example.Solver", c.getType());
        assertEquals("b", c.getListProperty(0).getItem(1));
        assertEquals("3.5", c.getMapProperty(0).getElementsOrThrow("a-b"));
        assertTrue(c.getExportable());
        // override is never set on the builder, so it must still be absent after the round trip.
        assertFalse(c.hasOverride());
        assertEquals("base.xml", parsed.getConfigFile(0).getValue());
        assertEquals("/tmp/model.ser", parsed.getSerializedObject(0).getLocation());
    }
}
