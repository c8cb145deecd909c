/*
 * Holds one title impression as an Avro specific record: its title and carousel ids, their
 * positions, and an optional producer id. Readers and writers reach the fields by index through
 * get and put, in schema order. The nested Builder collects values, checks each against the
 * schema, and fills any unset field from its schema default when build is called.
 */
package cylavio;

/** One title seen on screen, inside an impressions record (schema cylavio.MobileApp.4). */
@SuppressWarnings("all")
public class titleImpressions extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * The schema has five fields in this order: titleId, carouselId, titleIndex, carouselIndex and
   * itemProducerID. Only itemProducerID is a null-or-string union with a default, null. The other
   * four have no default, so a builder must set them.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"titleImpressions\",\"namespace\":\"cylavio\",\"fields\":[{\"name\":\"titleId\",\"type\":\"string\",\"doc\":\"The id of the title\"},{\"name\":\"carouselId\",\"type\":\"string\",\"doc\":\"The id of the pill the title is in\"},{\"name\":\"titleIndex\",\"type\":\"long\",\"doc\":\"The index of the title for the pill\"},{\"name\":\"carouselIndex\",\"type\":\"long\",\"doc\":\"The index of the pill in the list of pills\"},{\"name\":\"itemProducerID\",\"type\":[\"null\",\"string\"],\"doc\":\"The id of the service that is responsible for serving this item for Autobot.\",\"default\":null}]}");
  /**
   * Strings are typed CharSequence because Avro may hand back its own Utf8 objects rather than
   * java.lang.String.
   */
  @Deprecated public java.lang.CharSequence titleId;
  @Deprecated public java.lang.CharSequence carouselId;
  @Deprecated public long titleIndex;
  @Deprecated public long carouselIndex;
  @Deprecated public java.lang.CharSequence itemProducerID;

  /**
   * Leaves the references null and the indices 0. Both build and Avro readers start from this
   * empty record and then fill it.
   */
  public titleImpressions() {}

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }

  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return titleId;
    case 1: return carouselId;
    case 2: return titleIndex;
    case 3: return carouselIndex;
    case 4: return itemProducerID;
    // Any index outside 0..4 is rejected rather than ignored.
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  @Override
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: titleId = (java.lang.CharSequence)value$; break;
    case 1: carouselId = (java.lang.CharSequence)value$; break;
    case 2: titleIndex = (java.lang.Long)value$; break;
    case 3: carouselIndex = (java.lang.Long)value$; break;
    case 4: itemProducerID = (java.lang.CharSequence)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /** Creates a new titleImpressions RecordBuilder */
  public static cylavio.titleImpressions.Builder newBuilder() {
    // Each call returns a fresh builder with no field marked as set.
    return new cylavio.titleImpressions.Builder();
  }

  /**
   * RecordBuilder for titleImpressions instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<titleImpressions>
    implements org.apache.avro.data.RecordBuilder<titleImpressions> {

    /**
     * These are the builder's own copies. fieldSetFlags, indexed like the schema, records which of
     * them were set explicitly.
     */
    private java.lang.CharSequence titleId;
    private java.lang.CharSequence carouselId;
    private long titleIndex;
    private long carouselIndex;
    private java.lang.CharSequence itemProducerID;

    private Builder() {
      // Hands the schema to the base class, which supplies fields(), fieldSetFlags(), validate and
      // defaultValue.
      super(cylavio.titleImpressions.SCHEMA$);
    }

    /** Sets the value of the 'titleId' field */
    public cylavio.titleImpressions.Builder setTitleId(java.lang.CharSequence value) {
      // validate rejects a value the field's schema cannot hold, for example null for this
      // non-nullable string, before anything is stored.
      validate(fields()[0], value);
      this.titleId = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /** Sets the value of the 'carouselId' field */
    public cylavio.titleImpressions.Builder setCarouselId(java.lang.CharSequence value) {
      validate(fields()[1], value);
      this.carouselId = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /** Sets the value of the 'titleIndex' field */
    public cylavio.titleImpressions.Builder setTitleIndex(long value) {
      validate(fields()[2], value);
      this.titleIndex = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /** Sets the value of the 'carouselIndex' field */
    public cylavio.titleImpressions.Builder setCarouselIndex(long value) {
      validate(fields()[3], value);
      this.carouselIndex = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /** Sets the value of the 'itemProducerID' field */
    public cylavio.titleImpressions.Builder setItemProducerID(java.lang.CharSequence value) {
      // Because the field is a null-or-string union, null passes validate here, unlike the two id
      // fields.
      validate(fields()[4], value);
      this.itemProducerID = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    @Override
    public titleImpressions build() {
      try {
        titleImpressions record = new titleImpressions();
        record.titleId = fieldSetFlags()[0] ? this.titleId : (java.lang.CharSequence) defaultValue(fields()[0]);
        record.carouselId = fieldSetFlags()[1] ? this.carouselId : (java.lang.CharSequence) defaultValue(fields()[1]);
        record.titleIndex = fieldSetFlags()[2] ? this.titleIndex : (java.lang.Long) defaultValue(fields()[2]);
        record.carouselIndex = fieldSetFlags()[3] ? this.carouselIndex : (java.lang.Long) defaultValue(fields()[3]);
        record.itemProducerID = fieldSetFlags()[4] ? this.itemProducerID : (java.lang.CharSequence) defaultValue(fields()[4]);
        return record;
      } catch (Exception e) {
        // Any failure, including a missing default, is rethrown wrapped in AvroRuntimeException.
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }
}
