/*
 * Holds a configuration message: a string-to-string property map (field 1) plus three repeated
 * nested-message lists for components (2), config files (3) and serialized objects (4). An
 * immutable ConfigProto is read, written, compared and hashed, and a mutable Builder assembles it.
 * Input bytes flow through PARSER into Builder.mergeFrom(CodedInputStream), which dispatches on
 * wire tags, and buildPartial then moves the builder's state into a new message; writeTo and
 * getSerializedSize walk the fields in the same numeric order on the way out. The Builder tracks
 * in bitField0_ whether the property map and each list are its own mutable copies. Building
 * freezes or wraps that shared state, so later builder edits copy first and never reach an already
 * built message.
 */
package com.oracle.labs.mlrg.olcut.config.protobuf.protos;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.MapFieldReflectionAccessor;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Protobuf type {@code olcut.ConfigProto}
 */
public final class ConfigProto extends GeneratedMessageV3 implements ConfigProtoOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use ConfigProto.newBuilder() to construct.
    private ConfigProto(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Backs DEFAULT_INSTANCE and newInstance with empty lists; properties_ stays null here and is
     * read through internalGetProperties, which substitutes an empty map.
     */
    private ConfigProto() {
        components_ = Collections.emptyList();
        configFile_ = Collections.emptyList();
        serializedObject_ = Collections.emptyList();
    }

    /**
     * The superclass calls this when it needs a fresh empty instance of this type; it ignores the
     * marker argument and returns a new empty message.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new ConfigProto();
    }

    /**
     * Returns the descriptor held by OlcutProto, which drives reflection, the accessor table and
     * map-entry parsing for this type.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return OlcutProto.internal_static_olcut_ConfigProto_descriptor;
    }

    /**
     * Reflection asks for map fields by number, and only field 1 (properties) is a map here, so
     * any other number is a caller error and throws.
     */
    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapFieldReflectionAccessor internalGetMapFieldReflection(
        int number) {
        switch (number) {
            case 1:
                return internalGetProperties();
            default:
                throw new RuntimeException(
                    "Invalid map field number: " + number);
        }
    }

    /**
     * Binds the shared accessor table to this class and its Builder on first use; later calls find
     * it already initialized and return it as is.
     */
    @Override
    protected GeneratedMessageV3.FieldAccessorTable
    internalGetFieldAccessorTable() {
        return OlcutProto.internal_static_olcut_ConfigProto_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ConfigProto.class, Builder.class);
    }

    public static final int PROPERTIES_FIELD_NUMBER = 1;
    /**
     * Nested holder so the prototype entry is only created when a map operation first needs it; it
     * tells the map machinery that both key and value are strings and gives the parser for one
     * entry.
     */
    private static final class PropertiesDefaultEntryHolder {
        static final MapEntry<
            String, String> defaultEntry =
                MapEntry
                    .<String, String>newDefaultInstance(
                        OlcutProto.internal_static_olcut_ConfigProto_PropertiesEntry_descriptor,
                        WireFormat.FieldType.STRING,
                        "",
                        WireFormat.FieldType.STRING,
                        "");
    }

    /**
     * Stays null in a message built without touching the map; buildPartial0 fills it with the
     * builder's frozen map when bit 0x1 was set.
     */
    @SuppressWarnings("serial")
    private MapField<
        String, String> properties_;

    /**
     * Never returns null: a missing map reads as an empty MapField, so every reader below can call
     * getMap() without a check.
     */
    private MapField<String, String>
    internalGetProperties() {
        if (properties_ == null) {
            return MapField.emptyMapField(
                PropertiesDefaultEntryHolder.defaultEntry);
        }
        return properties_;
    }

    /**
     * Counts distinct keys, since the map holds one value per key; an absent map counts as 0.
     */
    public int getPropertiesCount() {
        return internalGetProperties().getMap().size();
    }
    /**
     * <code>map&lt;string, string&gt; properties = 1;</code>
     */
    @Override
    public boolean containsProperties(
        String key) {
        // Null keys are rejected up front rather than passed to the map, and every key-taking
        // accessor does the same.
        if (key == null) {
            throw new NullPointerException("map key");
        }
        return internalGetProperties().getMap().containsKey(key);
    }
    /**
     * Use {@link #getPropertiesMap()} instead.
     */
    @Override
    @Deprecated
    public Map<String, String> getProperties() {
        // Same live view as getPropertiesMap; kept only for the older accessor name.
        return getPropertiesMap();
    }
    /**
     * <code>map&lt;string, string&gt; properties = 1;</code>
     */
    @Override
    public Map<String, String> getPropertiesMap() {
        // Returns the map view from the MapField; for a built message the builder froze that map
        // before handing it over.
        return internalGetProperties().getMap();
    }
    /**
     * <code>map&lt;string, string&gt; properties = 1;</code>
     */
    @Override
    public String getPropertiesOrDefault(
        String key,
        String defaultValue) {
        if (key == null) {
            throw new NullPointerException("map key");
        }
        Map<String, String> map =
            internalGetProperties().getMap();
        // Uses containsKey rather than a null result from get, so a missing key yields
        // defaultValue; for example with properties {a: 1}, asking for "b" with default "z"
        // returns "z".
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, string&gt; properties = 1;</code>
     */
    @Override
    public String getPropertiesOrThrow(
        String key) {
        if (key == null) {
            throw new NullPointerException("map key");
        }
        Map<String, String> map =
            internalGetProperties().getMap();
        if (!map.containsKey(key)) {
            // A missing key throws with no message, so callers that need to tell absence apart
            // should use containsProperties or getPropertiesOrDefault instead.
            throw new IllegalArgumentException();
        }
        return map.get(key);
    }

    public static final int COMPONENTS_FIELD_NUMBER = 2;
    /**
     * Set once by buildPartialRepeatedFields; it is either the builder's list wrapped as
     * unmodifiable, a list shared from another message during merge, the field builder's built
     * list, or the empty list.
     */
    @SuppressWarnings("serial")
    private List<ComponentProto> components_;
    /**
     * <code>repeated .olcut.ComponentProto components = 2;</code>
     */
    @Override
    public List<ComponentProto> getComponentsList() {
        // Returns the stored list itself without copying, so the message and any other message it
        // was merged from or into may hold the same list object.
        return components_;
    }
    /**
     * <code>repeated .olcut.ComponentProto components = 2;</code>
     */
    @Override
    public List<? extends ComponentProtoOrBuilder>
    getComponentsOrBuilderList() {
        return components_;
    }
    /**
     * <code>repeated .olcut.ComponentProto components = 2;</code>
     */
    @Override
    public int getComponentsCount() {
        // Delegates to the list, so an index check on the getters below is the list's own bounds
        // check.
        return components_.size();
    }
    /**
     * <code>repeated .olcut.ComponentProto components = 2;</code>
     */
    @Override
    public ComponentProto getComponents(int index) {
        return components_.get(index);
    }
    /**
     * <code>repeated .olcut.ComponentProto components = 2;</code>
     */
    @Override
    public ComponentProtoOrBuilder getComponentsOrBuilder(
        int index) {
        return components_.get(index);
    }

    public static final int CONFIG_FILE_FIELD_NUMBER = 3;
    /**
     * Same sharing rules as components_, applied to field 3.
     */
    @SuppressWarnings("serial")
    private List<ConfigFileProto> configFile_;
    /**
     * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
     */
    @Override
    public List<ConfigFileProto> getConfigFileList() {
        return configFile_;
    }
    /**
     * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
     */
    @Override
    public List<? extends ConfigFileProtoOrBuilder>
    getConfigFileOrBuilderList() {
        return configFile_;
    }
    /**
     * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
     */
    @Override
    public int getConfigFileCount() {
        return configFile_.size();
    }
    /**
     * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
     */
    @Override
    public ConfigFileProto getConfigFile(int index) {
        return configFile_.get(index);
    }
    /**
     * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
     */
    @Override
    public ConfigFileProtoOrBuilder getConfigFileOrBuilder(
        int index) {
        return configFile_.get(index);
    }

    public static final int SERIALIZED_OBJECT_FIELD_NUMBER = 4;
    /**
     * Same sharing rules as components_, applied to field 4.
     */
    @SuppressWarnings("serial")
    private List<SerializedObjectProto> serializedObject_;
    /**
     * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
     */
    @Override
    public List<SerializedObjectProto> getSerializedObjectList() {
        return serializedObject_;
    }
    /**
     * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
     */
    @Override
    public List<? extends SerializedObjectProtoOrBuilder>
    getSerializedObjectOrBuilderList() {
        return serializedObject_;
    }
    /**
     * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
     */
    @Override
    public int getSerializedObjectCount() {
        return serializedObject_.size();
    }
    /**
     * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
     */
    @Override
    public SerializedObjectProto getSerializedObject(int index) {
        return serializedObject_.get(index);
    }
    /**
     * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
     */
    @Override
    public SerializedObjectProtoOrBuilder getSerializedObjectOrBuilder(
        int index) {
        return serializedObject_.get(index);
    }

    /**
     * Caches the initialization result: -1 not yet computed, 1 initialized, 0 not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        // No field of this message is required, so the first call stores 1 and every call after
        // that returns true from the cache.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
        throws IOException {
        // Writes each map entry as its own length-delimited nested message under field number 1,
        // using the default entry to encode key and value as strings.
        GeneratedMessageV3
            .serializeStringMapTo(
                output,
                internalGetProperties(),
                PropertiesDefaultEntryHolder.defaultEntry,
                1);
        // Repeated fields are written one element per tag, in list order, so a reader rebuilds the
        // lists in the same order.
        for (int i = 0; i < components_.size(); i++) {
            output.writeMessage(2, components_.get(i));
        }
        for (int i = 0; i < configFile_.size(); i++) {
            output.writeMessage(3, configFile_.get(i));
        }
        for (int i = 0; i < serializedObject_.size(); i++) {
            output.writeMessage(4, serializedObject_.get(i));
        }
        // Fields with unrecognized numbers kept during parsing are written back last, so they
        // survive a parse-and-write round trip.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first computation; the message is immutable, so the cached
        // value stays correct.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        for (Map.Entry<String, String> entry: internalGetProperties().getMap().entrySet()) {
            // A map entry's encoded size depends on its key and value, so a temporary entry
            // message is built for each pair just to measure it, the same shape that writeTo
            // emits.
            MapEntry<String, String> properties__ = PropertiesDefaultEntryHolder.defaultEntry.newBuilderForType()
                .setKey(entry.getKey())
                .setValue(entry.getValue())
                .build();
            // computeMessageSize counts the tag, the length prefix and the body, so the total
            // matches what writeTo emits byte for byte.
            size += CodedOutputStream.computeMessageSize(1, properties__);
        }
        for (int i = 0; i < components_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(2, components_.get(i));
        }
        for (int i = 0; i < configFile_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(3, configFile_.get(i));
        }
        for (int i = 0; i < serializedObject_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(4, serializedObject_.get(i));
        }
        // Unknown fields are part of the written output, so their size is added too.
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // A different class cannot be field-compared here, so the decision passes to the
        // superclass comparison.
        if (!(obj instanceof ConfigProto)) {
            return super.equals(obj);
        }
        ConfigProto other = (ConfigProto) obj;

        // Maps are compared as whole MapFields, then each list with List.equals, which compares
        // elements in order; the first difference returns false.
        if (!internalGetProperties().equals(
            other.internalGetProperties())) {
            return false;
        }
        if (!getComponentsList()
            .equals(other.getComponentsList())) {
            return false;
        }
        if (!getConfigFileList()
            .equals(other.getConfigFileList())) {
            return false;
        }
        if (!getSerializedObjectList()
            .equals(other.getSerializedObjectList())) {
            return false;
        }
        // Two messages with the same known fields but different unknown fields are unequal.
        if (!getUnknownFields().equals(other.getUnknownFields())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed; a hash that happens to come out as 0 is recomputed on every
        // call, but the result is the same.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Starts from a fixed seed mixed with the descriptor, so messages of different types with
        // the same contents are likely to hash apart.
        hash = (19 * hash) + getDescriptor().hashCode();
        // Each field mixes in its number and then its value only when it is non-empty, so an empty
        // field adds nothing; messages that compare equal under equals therefore hash the same.
        if (!internalGetProperties().getMap().isEmpty()) {
            hash = (37 * hash) + PROPERTIES_FIELD_NUMBER;
            hash = (53 * hash) + internalGetProperties().hashCode();
        }
        if (getComponentsCount() > 0) {
            hash = (37 * hash) + COMPONENTS_FIELD_NUMBER;
            hash = (53 * hash) + getComponentsList().hashCode();
        }
        if (getConfigFileCount() > 0) {
            hash = (37 * hash) + CONFIG_FILE_FIELD_NUMBER;
            hash = (53 * hash) + getConfigFileList().hashCode();
        }
        if (getSerializedObjectCount() > 0) {
            hash = (37 * hash) + SERIALIZED_OBJECT_FIELD_NUMBER;
            hash = (53 * hash) + getSerializedObjectList().hashCode();
        }
        // Unknown fields are mixed in last, matching their role in equals.
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload hands the input to PARSER, which builds through a Builder and,
     * through AbstractParser, rejects a message whose isInitialized is false.
     */
    public static ConfigProto parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static ConfigProto parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ConfigProto parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static ConfigProto parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ConfigProto parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static ConfigProto parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream input goes through parseWithIOException so plain I/O failures reach the caller as
     * IOException rather than being wrapped.
     */
    public static ConfigProto parseFrom(java.io.InputStream input)
        throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static ConfigProto parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * The delimited form reads a length prefix before the message body, so several messages
     * written one after another can be read back from one stream.
     */
    public static ConfigProto parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    public static ConfigProto parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * A CodedInputStream is parsed directly without another buffering layer; the caller's stream
     * position advances past the message.
     */
    public static ConfigProto parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static ConfigProto parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        // Every builder for this type starts from the default instance, so it starts empty.
        return newBuilder();
    }
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ConfigProto prototype) {
        // Copies the prototype's contents into a fresh builder through mergeFrom, so repeated
        // lists may be shared with the prototype until the builder first changes them.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so the merge is skipped; any other instance
        // merges its fields into a fresh builder.
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Used when this message is edited as a nested field of another builder; the parent is told of
     * changes so it can invalidate its own cached state.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code olcut.ConfigProto}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:olcut.ConfigProto)
        ConfigProtoOrBuilder {
        /**
         * Same descriptor as the message class, so reflection sees builder and message as one
         * type.
         */
        public static final Descriptors.Descriptor
            getDescriptor() {
            return OlcutProto.internal_static_olcut_ConfigProto_descriptor;
        }

        @SuppressWarnings({"rawtypes"})
        @Override
        protected MapFieldReflectionAccessor internalGetMapFieldReflection(
            int number) {
            switch (number) {
                case 1:
                    return internalGetProperties();
                default:
                    throw new RuntimeException(
                        "Invalid map field number: " + number);
            }
        }
        /**
         * Mutable access for reflection; for field 1 it goes through internalGetMutableProperties,
         * which may copy a frozen map before returning it.
         */
        @SuppressWarnings({"rawtypes"})
        @Override
        protected MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
            int number) {
            switch (number) {
                case 1:
                    return internalGetMutableProperties();
                default:
                    throw new RuntimeException(
                        "Invalid map field number: " + number);
            }
        }
        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return OlcutProto.internal_static_olcut_ConfigProto_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    ConfigProto.class, Builder.class);
        }

        // Construct using com.oracle.labs.mlrg.olcut.config.protobuf.protos.ConfigProto.newBuilder()
        private Builder() {

        }

        private Builder(
            BuilderParent parent) {
            super(parent);

        }
        /**
         * Resets every field; the superclass clears the unknown fields first.
         */
        @Override
        public Builder clear() {
            super.clear();
            // Zeroing the bits drops ownership of every list, but internalGetMutableProperties on
            // the next line sets bit 0x1 again, so after clear the property map is owned, empty
            // and still passed to the next build.
            bitField0_ = 0;
            internalGetMutableProperties().clear();
            // A list in plain mode is swapped for the shared empty list; in field-builder mode the
            // field builder is emptied and the plain list stays null, keeping exactly one of the
            // two in use.
            if (componentsBuilder_ == null) {
                components_ = Collections.emptyList();
            } else {
                components_ = null;
                componentsBuilder_.clear();
            }
            // The shared empty list is not owned, so its bit must be off; the next add then copies
            // it into a fresh ArrayList instead of writing into the shared empty list.
            bitField0_ = (bitField0_ & ~0x00000002);
            if (configFileBuilder_ == null) {
                configFile_ = Collections.emptyList();
            } else {
                configFile_ = null;
                configFileBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000004);
            if (serializedObjectBuilder_ == null) {
                serializedObject_ = Collections.emptyList();
            } else {
                serializedObject_ = null;
                serializedObjectBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000008);
            return this;
        }

        @Override
        public Descriptors.Descriptor
            getDescriptorForType() {
            return OlcutProto.internal_static_olcut_ConfigProto_descriptor;
        }

        @Override
        public ConfigProto getDefaultInstanceForType() {
            return ConfigProto.getDefaultInstance();
        }

        @Override
        public ConfigProto build() {
            ConfigProto result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ConfigProto buildPartial() {
            // The repeated fields must be handed over first, because that step clears their
            // ownership bits; after it only bit 0x1 can still be set, so the bitField0_ check
            // below decides whether the property map is copied in.
            ConfigProto result = new ConfigProto(this);
            buildPartialRepeatedFields(result);
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            // Lets the builder base class reset its change tracking, so the next edit is reported
            // again to any parent builder.
            onBuilt();
            return result;
        }

        /**
         * For each list: in plain mode an owned list is wrapped as unmodifiable and its bit
         * cleared, so the built message keeps that wrapper and the builder copies before its next
         * change; in field-builder mode the field builder produces the list.
         */
        private void buildPartialRepeatedFields(ConfigProto result) {
            if (componentsBuilder_ == null) {
                if (((bitField0_ & 0x00000002) != 0)) {
                    // Example: after two addComponents calls, bit 0x2 is set and the ArrayList
                    // holds 2 items; the message gets the unmodifiable wrapper, and a third add
                    // copies those 2 into a new ArrayList before appending.
                    components_ = Collections.unmodifiableList(components_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.components_ = components_;
            } else {
                result.components_ = componentsBuilder_.build();
            }
            if (configFileBuilder_ == null) {
                if (((bitField0_ & 0x00000004) != 0)) {
                    configFile_ = Collections.unmodifiableList(configFile_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.configFile_ = configFile_;
            } else {
                result.configFile_ = configFileBuilder_.build();
            }
            if (serializedObjectBuilder_ == null) {
                if (((bitField0_ & 0x00000008) != 0)) {
                    serializedObject_ = Collections.unmodifiableList(serializedObject_);
                    bitField0_ = (bitField0_ & ~0x00000008);
                }
                result.serializedObject_ = serializedObject_;
            } else {
                result.serializedObject_ = serializedObjectBuilder_.build();
            }
        }

        private void buildPartial0(ConfigProto result) {
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                // The message and the builder now reference the same MapField; freezing it means
                // the builder's next mutation goes through internalGetMutableProperties, which
                // sees it is no longer mutable and works on a copy.
                result.properties_ = internalGetProperties();
                result.properties_.makeImmutable();
            }
        }

        @Override
        public Builder clone() {
            return super.clone();
        }
        @Override
        public Builder setField(
            Descriptors.FieldDescriptor field,
            Object value) {
            return super.setField(field, value);
        }
        @Override
        public Builder clearField(
            Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        @Override
        public Builder clearOneof(
            Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
            Descriptors.FieldDescriptor field,
            int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
            Descriptors.FieldDescriptor field,
            Object value) {
            return super.addRepeatedField(field, value);
        }
        /**
         * A ConfigProto takes the typed merge below; any other message falls back to the
         * descriptor-driven merge in the superclass.
         */
        @Override
        public Builder mergeFrom(Message other) {
            if (other instanceof ConfigProto) {
                return mergeFrom((ConfigProto)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(ConfigProto other) {
            // Merging the default instance would change nothing, so it returns at once without
            // marking the builder changed.
            if (other == ConfigProto.getDefaultInstance()) {
                return this;
            }
            // Entries from other are put into this builder's map, so a key present in both ends up
            // with other's value; bit 0x1 is set so the map is carried into the next build.
            internalGetMutableProperties().mergeFrom(
                other.internalGetProperties());
            bitField0_ |= 0x00000001;
            if (componentsBuilder_ == null) {
                if (!other.components_.isEmpty()) {
                    // When this builder's list is empty, it simply points at other's list and
                    // clears bit 0x2 to mark it borrowed; only a later edit copies it. When both
                    // have items, this list is made owned and other's items are appended after the
                    // existing ones.
                    if (components_.isEmpty()) {
                        components_ = other.components_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureComponentsIsMutable();
                        components_.addAll(other.components_);
                    }
                    onChanged();
                }
            } else {
                if (!other.components_.isEmpty()) {
                    // An empty field builder is discarded in favor of borrowing other's list,
                    // which avoids wrapping each message in a builder; a field builder is
                    // recreated at once only when alwaysUseFieldBuilders is set.
                    if (componentsBuilder_.isEmpty()) {
                        componentsBuilder_.dispose();
                        componentsBuilder_ = null;
                        components_ = other.components_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        componentsBuilder_ = 
                            ConfigProto.alwaysUseFieldBuilders
                                ? getComponentsFieldBuilder() : null;
                    } else {
                        // When the field builder already holds items, other's messages are
                        // appended after them.
                        componentsBuilder_.addAllMessages(other.components_);
                    }
                }
            }
            // Config files (bit 0x4) follow exactly the same borrow-or-append rules as components.
            if (configFileBuilder_ == null) {
                if (!other.configFile_.isEmpty()) {
                    if (configFile_.isEmpty()) {
                        configFile_ = other.configFile_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        ensureConfigFileIsMutable();
                        configFile_.addAll(other.configFile_);
                    }
                    onChanged();
                }
            } else {
                if (!other.configFile_.isEmpty()) {
                    if (configFileBuilder_.isEmpty()) {
                        configFileBuilder_.dispose();
                        configFileBuilder_ = null;
                        configFile_ = other.configFile_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                        configFileBuilder_ = 
                            ConfigProto.alwaysUseFieldBuilders
                                ? getConfigFileFieldBuilder() : null;
                    } else {
                        configFileBuilder_.addAllMessages(other.configFile_);
                    }
                }
            }
            // Serialized objects (bit 0x8) follow the same borrow-or-append rules.
            if (serializedObjectBuilder_ == null) {
                if (!other.serializedObject_.isEmpty()) {
                    if (serializedObject_.isEmpty()) {
                        serializedObject_ = other.serializedObject_;
                        bitField0_ = (bitField0_ & ~0x00000008);
                    } else {
                        ensureSerializedObjectIsMutable();
                        serializedObject_.addAll(other.serializedObject_);
                    }
                    onChanged();
                }
            } else {
                if (!other.serializedObject_.isEmpty()) {
                    if (serializedObjectBuilder_.isEmpty()) {
                        serializedObjectBuilder_.dispose();
                        serializedObjectBuilder_ = null;
                        serializedObject_ = other.serializedObject_;
                        bitField0_ = (bitField0_ & ~0x00000008);
                        serializedObjectBuilder_ = 
                            ConfigProto.alwaysUseFieldBuilders
                                ? getSerializedObjectFieldBuilder() : null;
                    } else {
                        serializedObjectBuilder_.addAllMessages(other.serializedObject_);
                    }
                }
            }
            // Unknown fields from other are merged in too, so they are not lost when combining
            // messages.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            // The registry is passed on to every nested readMessage call, so a null one is
            // rejected before any input is consumed.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // A tag is the field number shifted left three bits, ORed with the wire type;
                    // field 1 length-delimited is 1*8+2 = 10, and fields 2, 3 and 4 give 18, 26
                    // and 34. readTag returns 0 at the end of input, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            MapEntry<String, String> properties__ = input.readMessage(
                                PropertiesDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry);
                            // Each map entry arrives as a small nested message; putting it into
                            // the map means a key repeated later in the input replaces the earlier
                            // value.
                            internalGetMutableProperties().getMutableMap().put(
                                properties__.getKey(), properties__.getValue());
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        case 18: {
                            ComponentProto m =
                                input.readMessage(
                                    ComponentProto.parser(),
                                    extensionRegistry);
                            // Each parsed element is appended in input order, to the plain list
                            // (made owned first) or to the field builder, whichever is in use.
                            if (componentsBuilder_ == null) {
                                ensureComponentsIsMutable();
                                components_.add(m);
                            } else {
                                componentsBuilder_.addMessage(m);
                            }
                            break;
                        } // case 18
                        case 26: {
                            ConfigFileProto m =
                                input.readMessage(
                                    ConfigFileProto.parser(),
                                    extensionRegistry);
                            if (configFileBuilder_ == null) {
                                ensureConfigFileIsMutable();
                                configFile_.add(m);
                            } else {
                                configFileBuilder_.addMessage(m);
                            }
                            break;
                        } // case 26
                        case 34: {
                            SerializedObjectProto m =
                                input.readMessage(
                                    SerializedObjectProto.parser(),
                                    extensionRegistry);
                            if (serializedObjectBuilder_ == null) {
                                ensureSerializedObjectIsMutable();
                                serializedObject_.add(m);
                            } else {
                                serializedObjectBuilder_.addMessage(m);
                            }
                            break;
                        } // case 34
                        default: {
                            // Unrecognized tags are stored as unknown fields; a false return means
                            // an end-group tag was met, which closes this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // If the protocol error wraps an underlying I/O error, that I/O error is what the
                // caller receives.
                throw e.unwrapIOException();
            } finally {
                // Runs even after a failure, so a parent builder learns that this one was partly
                // filled.
                onChanged();
            } // finally
            return this;
        }
        /**
         * Bit 0x1 means the property map is set for the next build; bits 0x2, 0x4 and 0x8 mean
         * components_, configFile_ and serializedObject_ are this builder's own mutable ArrayLists
         * rather than shared or empty lists.
         */
        private int bitField0_;
        
        private MapField<
            String, String> properties_;
        /**
         * Read-only access: returns an empty MapField when none was created, so reading never
         * allocates or sets bits.
         */
        private MapField<String, String>
        internalGetProperties() {
            if (properties_ == null) {
                return MapField.emptyMapField(
                    PropertiesDefaultEntryHolder.defaultEntry);
            }
            return properties_;
        }
        /**
         * Creates the map on first write and replaces a frozen map (such as one handed to a built
         * message) with a mutable copy, so edits never reach an existing message; it also sets bit
         * 0x1 and reports the change.
         */
        private MapField<String, String>
        internalGetMutableProperties() {
            if (properties_ == null) {
                properties_ = MapField.newMapField(
                    PropertiesDefaultEntryHolder.defaultEntry);
            }
            if (!properties_.isMutable()) {
                properties_ = properties_.copy();
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return properties_;
        }
        /**
         * Reads through the non-allocating path, so asking for a count does not create a map or
         * set bit 0x1.
         */
        public int getPropertiesCount() {
            return internalGetProperties().getMap().size();
        }
        /**
         * <code>map&lt;string, string&gt; properties = 1;</code>
         */
        @Override
        public boolean containsProperties(
            String key) {
            if (key == null) {
                throw new NullPointerException("map key");
            }
            return internalGetProperties().getMap().containsKey(key);
        }
        /**
         * Use {@link #getPropertiesMap()} instead.
         */
        @Override
        @Deprecated
        public Map<String, String> getProperties() {
            return getPropertiesMap();
        }
        /**
         * <code>map&lt;string, string&gt; properties = 1;</code>
         */
        @Override
        public Map<String, String> getPropertiesMap() {
            return internalGetProperties().getMap();
        }
        /**
         * <code>map&lt;string, string&gt; properties = 1;</code>
         */
        @Override
        public String getPropertiesOrDefault(
            String key,
            String defaultValue) {
            if (key == null) {
                throw new NullPointerException("map key");
            }
            Map<String, String> map =
                internalGetProperties().getMap();
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }
        /**
         * <code>map&lt;string, string&gt; properties = 1;</code>
         */
        @Override
        public String getPropertiesOrThrow(
            String key) {
            if (key == null) {
                throw new NullPointerException("map key");
            }
            Map<String, String> map =
                internalGetProperties().getMap();
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }
        /**
         * The bit is cleared and then set again by internalGetMutableProperties, so the net result
         * is an empty, owned map that the next build still carries over.
         */
        public Builder clearProperties() {
            bitField0_ = (bitField0_ & ~0x00000001);
            internalGetMutableProperties().getMutableMap()
                .clear();
            return this;
        }
        /**
         * <code>map&lt;string, string&gt; properties = 1;</code>
         */
        public Builder removeProperties(
            String key) {
            // Removing a missing key leaves the map unchanged, but the map is still made mutable
            // and the change still reported.
            if (key == null) {
                throw new NullPointerException("map key");
            }
            internalGetMutableProperties().getMutableMap()
                .remove(key);
            return this;
        }
        /**
         * Use alternate mutation accessors instead.
         */
        @Deprecated
        public Map<String, String>
        getMutableProperties() {
            // Returns the live mutable map; writes made through it appear in the next build, which
            // then freezes the map so writes through this reference affect only that build's map.
            bitField0_ |= 0x00000001;
            return internalGetMutableProperties().getMutableMap();
        }
        /**
         * <code>map&lt;string, string&gt; properties = 1;</code>
         */
        public Builder putProperties(
            String key,
            String value) {
            if (key == null) {
                throw new NullPointerException("map key");
            }
            if (value == null) {
                throw new NullPointerException("map value");
            }
            internalGetMutableProperties().getMutableMap()
                .put(key, value);
            bitField0_ |= 0x00000001;
            return this;
        }
        /**
         * <code>map&lt;string, string&gt; properties = 1;</code>
         */
        public Builder putAllProperties(
            Map<String, String> values) {
            // Copies every pair from values into the map, replacing existing keys, then sets bit
            // 0x1.
            internalGetMutableProperties().getMutableMap()
                .putAll(values);
            bitField0_ |= 0x00000001;
            return this;
        }

        /**
         * Starts as the shared empty list with bit 0x2 clear, so the first write copies it into a
         * fresh ArrayList.
         */
        private List<ComponentProto> components_ =
            Collections.emptyList();
        /**
         * Copies whatever list is present, whether empty, borrowed from a merge or frozen by a
         * build, into a new ArrayList and marks it owned; if the bit is already set it does
         * nothing.
         */
        private void ensureComponentsIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                components_ = new ArrayList<ComponentProto>(components_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * Created lazily when a nested builder is requested; once present, components_ is null and
         * every accessor below routes to it instead.
         */
        private RepeatedFieldBuilderV3<
            ComponentProto, ComponentProto.Builder, ComponentProtoOrBuilder> componentsBuilder_;

        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public List<ComponentProto> getComponentsList() {
            // The plain list is wrapped as unmodifiable so callers cannot write into it without
            // going through ensureComponentsIsMutable and its ownership bit.
            if (componentsBuilder_ == null) {
                return Collections.unmodifiableList(components_);
            } else {
                return componentsBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public int getComponentsCount() {
            if (componentsBuilder_ == null) {
                return components_.size();
            } else {
                return componentsBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public ComponentProto getComponents(int index) {
            if (componentsBuilder_ == null) {
                return components_.get(index);
            } else {
                return componentsBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public Builder setComponents(
            int index, ComponentProto value) {
            if (componentsBuilder_ == null) {
                // In plain mode null elements are rejected here; in field-builder mode the value
                // goes straight to the field builder.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureComponentsIsMutable();
                components_.set(index, value);
                onChanged();
            } else {
                componentsBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public Builder setComponents(
            int index, ComponentProto.Builder builderForValue) {
            if (componentsBuilder_ == null) {
                ensureComponentsIsMutable();
                // The passed builder is built at once, so later edits to it do not change the
                // stored element.
                components_.set(index, builderForValue.build());
                onChanged();
            } else {
                componentsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public Builder addComponents(ComponentProto value) {
            if (componentsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureComponentsIsMutable();
                components_.add(value);
                onChanged();
            } else {
                componentsBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public Builder addComponents(
            int index, ComponentProto value) {
            if (componentsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureComponentsIsMutable();
                components_.add(index, value);
                onChanged();
            } else {
                componentsBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public Builder addComponents(
            ComponentProto.Builder builderForValue) {
            if (componentsBuilder_ == null) {
                ensureComponentsIsMutable();
                components_.add(builderForValue.build());
                onChanged();
            } else {
                componentsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public Builder addComponents(
            int index, ComponentProto.Builder builderForValue) {
            if (componentsBuilder_ == null) {
                ensureComponentsIsMutable();
                components_.add(index, builderForValue.build());
                onChanged();
            } else {
                componentsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public Builder addAllComponents(
            Iterable<? extends ComponentProto> values) {
            if (componentsBuilder_ == null) {
                ensureComponentsIsMutable();
                // Appends every element of values to the owned list in iteration order.
                AbstractMessageLite.Builder.addAll(
                    values, components_);
                onChanged();
            } else {
                componentsBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public Builder clearComponents() {
            if (componentsBuilder_ == null) {
                // Dropping back to the shared empty list clears ownership, so the next add copies
                // again rather than writing into the shared list.
                components_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                componentsBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public Builder removeComponents(int index) {
            if (componentsBuilder_ == null) {
                ensureComponentsIsMutable();
                // Removal first makes the list owned, so a list shared with a built message is
                // copied, not shortened.
                components_.remove(index);
                onChanged();
            } else {
                componentsBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public ComponentProto.Builder getComponentsBuilder(
            int index) {
            // Forces a switch to field-builder mode, and the returned nested builder edits the
            // element in place; those edits show up in the next build.
            return getComponentsFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public ComponentProtoOrBuilder getComponentsOrBuilder(
            int index) {
            // Works in both modes: the stored message in plain mode, or the nested builder's
            // current state in field-builder mode.
            if (componentsBuilder_ == null) {
                return components_.get(index);
            } else {
                return componentsBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public List<? extends ComponentProtoOrBuilder>
        getComponentsOrBuilderList() {
            if (componentsBuilder_ != null) {
                return componentsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(components_);
            }
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public ComponentProto.Builder addComponentsBuilder() {
            // Appends a new element seeded from the default instance and returns its builder, so
            // the caller fills it in place.
            return getComponentsFieldBuilder().addBuilder(
                ComponentProto.getDefaultInstance());
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public ComponentProto.Builder addComponentsBuilder(
            int index) {
            return getComponentsFieldBuilder().addBuilder(
                index, ComponentProto.getDefaultInstance());
        }
        /**
         * <code>repeated .olcut.ComponentProto components = 2;</code>
         */
        public List<ComponentProto.Builder>
        getComponentsBuilderList() {
            return getComponentsFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
            ComponentProto, ComponentProto.Builder, ComponentProtoOrBuilder>
        getComponentsFieldBuilder() {
            // The current list and whether this builder owns it are passed to the field builder,
            // so it knows whether it must copy before editing; getParentForChildren links nested
            // edits back to this builder.
            if (componentsBuilder_ == null) {
                componentsBuilder_ = 
                    new RepeatedFieldBuilderV3<
                        ComponentProto, ComponentProto.Builder, ComponentProtoOrBuilder>(
                            components_,
                            ((bitField0_ & 0x00000002) != 0),
                            getParentForChildren(),
                            isClean());
                // Nulling the plain list keeps the rule that only one of the two representations
                // is live at a time.
                components_ = null;
            }
            return componentsBuilder_;
        }

        /**
         * Same representation as components_, with ownership tracked by bit 0x4.
         */
        private List<ConfigFileProto> configFile_ =
            Collections.emptyList();
        /**
         * Copies into an owned ArrayList and sets bit 0x4 only when the current list is not
         * already owned.
         */
        private void ensureConfigFileIsMutable() {
            if (!((bitField0_ & 0x00000004) != 0)) {
                configFile_ = new ArrayList<ConfigFileProto>(configFile_);
                bitField0_ |= 0x00000004;
            }
        }

        /**
         * Lazily created like componentsBuilder_; once present, configFile_ is null.
         */
        private RepeatedFieldBuilderV3<
            ConfigFileProto, ConfigFileProto.Builder, ConfigFileProtoOrBuilder> configFileBuilder_;

        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public List<ConfigFileProto> getConfigFileList() {
            // Unmodifiable view in plain mode so ownership rules cannot be bypassed.
            if (configFileBuilder_ == null) {
                return Collections.unmodifiableList(configFile_);
            } else {
                return configFileBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public int getConfigFileCount() {
            if (configFileBuilder_ == null) {
                return configFile_.size();
            } else {
                return configFileBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public ConfigFileProto getConfigFile(int index) {
            if (configFileBuilder_ == null) {
                return configFile_.get(index);
            } else {
                return configFileBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public Builder setConfigFile(
            int index, ConfigFileProto value) {
            if (configFileBuilder_ == null) {
                // Null is rejected only on the plain-list path.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureConfigFileIsMutable();
                configFile_.set(index, value);
                onChanged();
            } else {
                configFileBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public Builder setConfigFile(
            int index, ConfigFileProto.Builder builderForValue) {
            if (configFileBuilder_ == null) {
                ensureConfigFileIsMutable();
                // Stores a snapshot built from the passed builder.
                configFile_.set(index, builderForValue.build());
                onChanged();
            } else {
                configFileBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public Builder addConfigFile(ConfigFileProto value) {
            if (configFileBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureConfigFileIsMutable();
                configFile_.add(value);
                onChanged();
            } else {
                configFileBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public Builder addConfigFile(
            int index, ConfigFileProto value) {
            if (configFileBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureConfigFileIsMutable();
                configFile_.add(index, value);
                onChanged();
            } else {
                configFileBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public Builder addConfigFile(
            ConfigFileProto.Builder builderForValue) {
            if (configFileBuilder_ == null) {
                ensureConfigFileIsMutable();
                configFile_.add(builderForValue.build());
                onChanged();
            } else {
                configFileBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public Builder addConfigFile(
            int index, ConfigFileProto.Builder builderForValue) {
            if (configFileBuilder_ == null) {
                ensureConfigFileIsMutable();
                configFile_.add(index, builderForValue.build());
                onChanged();
            } else {
                configFileBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public Builder addAllConfigFile(
            Iterable<? extends ConfigFileProto> values) {
            if (configFileBuilder_ == null) {
                ensureConfigFileIsMutable();
                // Appends all given config files in iteration order after making the list owned.
                AbstractMessageLite.Builder.addAll(
                    values, configFile_);
                onChanged();
            } else {
                configFileBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public Builder clearConfigFile() {
            if (configFileBuilder_ == null) {
                // Returns to the shared empty list and clears bit 0x4.
                configFile_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
            } else {
                configFileBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public Builder removeConfigFile(int index) {
            if (configFileBuilder_ == null) {
                ensureConfigFileIsMutable();
                // Copies a borrowed or frozen list before removing, so the other holder keeps its
                // element.
                configFile_.remove(index);
                onChanged();
            } else {
                configFileBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public ConfigFileProto.Builder getConfigFileBuilder(
            int index) {
            // Switches to field-builder mode to hand out an editable nested builder.
            return getConfigFileFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public ConfigFileProtoOrBuilder getConfigFileOrBuilder(
            int index) {
            if (configFileBuilder_ == null) {
                return configFile_.get(index);
            } else {
                return configFileBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public List<? extends ConfigFileProtoOrBuilder>
        getConfigFileOrBuilderList() {
            if (configFileBuilder_ != null) {
                return configFileBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(configFile_);
            }
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public ConfigFileProto.Builder addConfigFileBuilder() {
            // Appends a default-seeded element and returns its builder for in-place editing.
            return getConfigFileFieldBuilder().addBuilder(
                ConfigFileProto.getDefaultInstance());
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public ConfigFileProto.Builder addConfigFileBuilder(
            int index) {
            return getConfigFileFieldBuilder().addBuilder(
                index, ConfigFileProto.getDefaultInstance());
        }
        /**
         * <code>repeated .olcut.ConfigFileProto config_file = 3;</code>
         */
        public List<ConfigFileProto.Builder>
        getConfigFileBuilderList() {
            return getConfigFileFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
            ConfigFileProto, ConfigFileProto.Builder, ConfigFileProtoOrBuilder>
        getConfigFileFieldBuilder() {
            // Hands the list and its bit 0x4 ownership flag to the new field builder, then nulls
            // configFile_.
            if (configFileBuilder_ == null) {
                configFileBuilder_ = 
                    new RepeatedFieldBuilderV3<
                        ConfigFileProto, ConfigFileProto.Builder, ConfigFileProtoOrBuilder>(
                            configFile_,
                            ((bitField0_ & 0x00000004) != 0),
                            getParentForChildren(),
                            isClean());
                configFile_ = null;
            }
            return configFileBuilder_;
        }

        /**
         * Same representation again, with ownership tracked by bit 0x8.
         */
        private List<SerializedObjectProto> serializedObject_ =
            Collections.emptyList();
        /**
         * Copies into an owned ArrayList and sets bit 0x8 only when not already owned.
         */
        private void ensureSerializedObjectIsMutable() {
            if (!((bitField0_ & 0x00000008) != 0)) {
                serializedObject_ = new ArrayList<SerializedObjectProto>(serializedObject_);
                bitField0_ |= 0x00000008;
            }
        }

        /**
         * Lazily created; once present, serializedObject_ is null and accessors route here.
         */
        private RepeatedFieldBuilderV3<
            SerializedObjectProto, SerializedObjectProto.Builder, SerializedObjectProtoOrBuilder> serializedObjectBuilder_;

        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public List<SerializedObjectProto> getSerializedObjectList() {
            // Unmodifiable view in plain mode.
            if (serializedObjectBuilder_ == null) {
                return Collections.unmodifiableList(serializedObject_);
            } else {
                return serializedObjectBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public int getSerializedObjectCount() {
            if (serializedObjectBuilder_ == null) {
                return serializedObject_.size();
            } else {
                return serializedObjectBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public SerializedObjectProto getSerializedObject(int index) {
            if (serializedObjectBuilder_ == null) {
                return serializedObject_.get(index);
            } else {
                return serializedObjectBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public Builder setSerializedObject(
            int index, SerializedObjectProto value) {
            if (serializedObjectBuilder_ == null) {
                // Null is rejected only on the plain-list path.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureSerializedObjectIsMutable();
                serializedObject_.set(index, value);
                onChanged();
            } else {
                serializedObjectBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public Builder setSerializedObject(
            int index, SerializedObjectProto.Builder builderForValue) {
            if (serializedObjectBuilder_ == null) {
                ensureSerializedObjectIsMutable();
                // Stores a snapshot built from the passed builder, detached from later edits.
                serializedObject_.set(index, builderForValue.build());
                onChanged();
            } else {
                serializedObjectBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public Builder addSerializedObject(SerializedObjectProto value) {
            if (serializedObjectBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureSerializedObjectIsMutable();
                serializedObject_.add(value);
                onChanged();
            } else {
                serializedObjectBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public Builder addSerializedObject(
            int index, SerializedObjectProto value) {
            if (serializedObjectBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureSerializedObjectIsMutable();
                serializedObject_.add(index, value);
                onChanged();
            } else {
                serializedObjectBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public Builder addSerializedObject(
            SerializedObjectProto.Builder builderForValue) {
            if (serializedObjectBuilder_ == null) {
                ensureSerializedObjectIsMutable();
                serializedObject_.add(builderForValue.build());
                onChanged();
            } else {
                serializedObjectBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public Builder addSerializedObject(
            int index, SerializedObjectProto.Builder builderForValue) {
            if (serializedObjectBuilder_ == null) {
                ensureSerializedObjectIsMutable();
                serializedObject_.add(index, builderForValue.build());
                onChanged();
            } else {
                serializedObjectBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public Builder addAllSerializedObject(
            Iterable<? extends SerializedObjectProto> values) {
            if (serializedObjectBuilder_ == null) {
                ensureSerializedObjectIsMutable();
                // Appends every given element after making the list owned.
                AbstractMessageLite.Builder.addAll(
                    values, serializedObject_);
                onChanged();
            } else {
                serializedObjectBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public Builder clearSerializedObject() {
            if (serializedObjectBuilder_ == null) {
                // Returns to the shared empty list and clears bit 0x8.
                serializedObject_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000008);
                onChanged();
            } else {
                serializedObjectBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public Builder removeSerializedObject(int index) {
            if (serializedObjectBuilder_ == null) {
                ensureSerializedObjectIsMutable();
                // Makes the list owned before removing, so a shared list is left intact.
                serializedObject_.remove(index);
                onChanged();
            } else {
                serializedObjectBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public SerializedObjectProto.Builder getSerializedObjectBuilder(
            int index) {
            // Forces field-builder mode and returns the nested builder at that index.
            return getSerializedObjectFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public SerializedObjectProtoOrBuilder getSerializedObjectOrBuilder(
            int index) {
            if (serializedObjectBuilder_ == null) {
                return serializedObject_.get(index);
            } else {
                return serializedObjectBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public List<? extends SerializedObjectProtoOrBuilder>
        getSerializedObjectOrBuilderList() {
            if (serializedObjectBuilder_ != null) {
                return serializedObjectBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(serializedObject_);
            }
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public SerializedObjectProto.Builder addSerializedObjectBuilder() {
            // Appends a default-seeded element and returns its builder.
            return getSerializedObjectFieldBuilder().addBuilder(
                SerializedObjectProto.getDefaultInstance());
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public SerializedObjectProto.Builder addSerializedObjectBuilder(
            int index) {
            return getSerializedObjectFieldBuilder().addBuilder(
                index, SerializedObjectProto.getDefaultInstance());
        }
        /**
         * <code>repeated .olcut.SerializedObjectProto serialized_object = 4;</code>
         */
        public List<SerializedObjectProto.Builder>
        getSerializedObjectBuilderList() {
            return getSerializedObjectFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
            SerializedObjectProto, SerializedObjectProto.Builder, SerializedObjectProtoOrBuilder>
        getSerializedObjectFieldBuilder() {
            if (serializedObjectBuilder_ == null) {
                // Passes the list and its bit 0x8 ownership flag to the field builder, then nulls
                // serializedObject_ so only the field builder is live.
                serializedObjectBuilder_ = 
                    new RepeatedFieldBuilderV3<
                        SerializedObjectProto, SerializedObjectProto.Builder, SerializedObjectProtoOrBuilder>(
                            serializedObject_,
                            ((bitField0_ & 0x00000008) != 0),
                            getParentForChildren(),
                            isClean());
                serializedObject_ = null;
            }
            return serializedObjectBuilder_;
        }
        /**
         * Replaces the unknown fields wholesale, while mergeUnknownFields below combines them with
         * those already held.
         */
        @Override
        public final Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:olcut.ConfigProto)
    }

    // @@protoc_insertion_point(class_scope:olcut.ConfigProto)
    private static final ConfigProto DEFAULT_INSTANCE;
    static {
        // The single empty instance; newBuilder, toBuilder, mergeFrom's shortcut and
        // getDefaultInstance all compare against or start from this exact object.
        DEFAULT_INSTANCE = new ConfigProto();
    }

    public static ConfigProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Turns input into a message by filling a fresh builder; every static parseFrom and
     * parseDelimitedFrom goes through it.
     */
    private static final Parser<ConfigProto>
        PARSER = new AbstractParser<ConfigProto>() {
        @Override
        public ConfigProto parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Whatever was read before the failure is attached to the exception as a partial
                // message, so callers can inspect it.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // An initialization failure is reported as a protocol error, still carrying the
                // partial message.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Any other I/O error is wrapped as a protocol error with the partial message
                // attached.
                throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(builder.buildPartial());
            }
            // Returns through buildPartial, so this method itself performs no initialization
            // check.
            return builder.buildPartial();
        }
    };

    /**
     * Exposes the same parser instance used by every parseFrom overload above.
     */
    public static Parser<ConfigProto> parser() {
        return PARSER;
    }

    @Override
    public Parser<ConfigProto> getParserForType() {
        return PARSER;
    }

    @Override
    public ConfigProto getDefaultInstanceForType() {
        // Same object as getDefaultInstance, reached through the instance method that the message
        // interface requires.
        return DEFAULT_INSTANCE;
    }

}
