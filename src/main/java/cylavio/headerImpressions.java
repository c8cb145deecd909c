package cylavio;

@SuppressWarnings("all")
public class headerImpressions extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Both fields are required. carouselId (0) is a string and carouselIndex (1) is a long. Neither
   * allows null or has a default.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"headerImpressions\",\"namespace\":\"cylavio\",\"fields\":[{\"name\":\"carouselId\",\"type\":\"string\",\"doc\":\"The id of the visible pill\"},{\"name\":\"carouselIndex\",\"type\":\"long\",\"doc\":\"The index of the pill amongst all pills\"}]}");
  @Deprecated public java.lang.CharSequence carouselId;
  /**
   * carouselIndex is a primitive, so it is never null and starts at 0 on a new record.
   */
  @Deprecated public long carouselIndex;

  /**
   * Default constructor.
   */
  public headerImpressions() {}

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }

  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return carouselId;
    case 1: return carouselIndex;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: carouselId = (java.lang.CharSequence)value$; break;
    // The value is cast to Long and unboxed. null throws NullPointerException, and an Integer
    // throws ClassCastException.
    case 1: carouselIndex = (java.lang.Long)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'carouselId' field.
   * The id of the visible pill   */
  public java.lang.CharSequence getCarouselId() {
    return carouselId;
  }

  /**
   * Sets the value of the 'carouselId' field.
   * The id of the visible pill   * @param value the value to set.
   */
  public void setCarouselId(java.lang.CharSequence value) {
    this.carouselId = value;
  }

  /**
   * Gets the value of the 'carouselIndex' field.
   * The index of the pill amongst all pills   */
  public java.lang.Long getCarouselIndex() {
    // Autoboxes the primitive, so this never returns null.
    return carouselIndex;
  }

  /**
   * Sets the value of the 'carouselIndex' field.
   * The index of the pill amongst all pills   * @param value the value to set.
   */
  public void setCarouselIndex(java.lang.Long value) {
    // Unboxes the argument, so passing null throws NullPointerException.
    this.carouselIndex = value;
  }

  /** Creates a new headerImpressions RecordBuilder */
  public static cylavio.headerImpressions.Builder newBuilder() {
    return new cylavio.headerImpressions.Builder();
  }
  
  /** Creates a new headerImpressions RecordBuilder by copying an existing Builder */
  public static cylavio.headerImpressions.Builder newBuilder(cylavio.headerImpressions.Builder other) {
    return new cylavio.headerImpressions.Builder(other);
  }
  
  /** Creates a new headerImpressions RecordBuilder by copying an existing headerImpressions instance */
  public static cylavio.headerImpressions.Builder newBuilder(cylavio.headerImpressions other) {
    return new cylavio.headerImpressions.Builder(other);
  }
  
  /**
   * RecordBuilder for headerImpressions instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<headerImpressions>
    implements org.apache.avro.data.RecordBuilder<headerImpressions> {

    private java.lang.CharSequence carouselId;
    /**
     * Primitive field: until set it holds 0, but build() only uses it when flagged as set.
     */
    private long carouselIndex;

    /** Creates a new Builder */
    private Builder() {
      super(cylavio.headerImpressions.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(cylavio.headerImpressions.Builder other) {
      super(other);
      this.carouselId = data().deepCopy(fields()[0].schema(), other.carouselId);
      this.carouselIndex = other.carouselIndex;
    }
    
    /** Creates a Builder by copying an existing headerImpressions instance */
    private Builder(cylavio.headerImpressions other) {
            super(cylavio.headerImpressions.SCHEMA$);
      if (isValidValue(fields()[0], other.carouselId)) {
        this.carouselId = data().deepCopy(fields()[0].schema(), other.carouselId);
        fieldSetFlags()[0] = true;
      }
      // The boxed long is never null, so it always passes and is always marked as set.
      if (isValidValue(fields()[1], other.carouselIndex)) {
        this.carouselIndex = data().deepCopy(fields()[1].schema(), other.carouselIndex);
        fieldSetFlags()[1] = true;
      }
    }

    /** Gets the value of the 'carouselId' field */
    public java.lang.CharSequence getCarouselId() {
      return carouselId;
    }
    
    /** Sets the value of the 'carouselId' field */
    public cylavio.headerImpressions.Builder setCarouselId(java.lang.CharSequence value) {
      validate(fields()[0], value);
      this.carouselId = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'carouselId' field has been set */
    public boolean hasCarouselId() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'carouselId' field */
    public cylavio.headerImpressions.Builder clearCarouselId() {
      carouselId = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'carouselIndex' field */
    public java.lang.Long getCarouselIndex() {
      return carouselIndex;
    }
    
    /** Sets the value of the 'carouselIndex' field */
    public cylavio.headerImpressions.Builder setCarouselIndex(long value) {
      validate(fields()[1], value);
      this.carouselIndex = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'carouselIndex' field has been set */
    public boolean hasCarouselIndex() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'carouselIndex' field */
    public cylavio.headerImpressions.Builder clearCarouselIndex() {
      // Only the flag is reset and the old number stays in the field. build() ignores it and uses
      // the schema default.
      fieldSetFlags()[1] = false;
      return this;
    }

    @Override
    public headerImpressions build() {
      try {
        headerImpressions record = new headerImpressions();
        record.carouselId = fieldSetFlags()[0] ? this.carouselId : (java.lang.CharSequence) defaultValue(fields()[0]);
        // Neither field has a default, so build() throws unless both are set. The error is wrapped
        // in AvroRuntimeException.
        record.carouselIndex = fieldSetFlags()[1] ? this.carouselIndex : (java.lang.Long) defaultValue(fields()[1]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }
}
