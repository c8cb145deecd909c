package cylavio;

@SuppressWarnings("all")
public class impressions extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Both fields are unions of null and an array of nested records, defaulting to null. A record
   * with neither list set is valid.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"impressions\",\"namespace\":\"cylavio\",\"fields\":[{\"name\":\"headerImpressions\",\"type\":[\"null\",{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"headerImpressions\",\"fields\":[{\"name\":\"carouselId\",\"type\":\"string\",\"doc\":\"The id of the visible pill\"},{\"name\":\"carouselIndex\",\"type\":\"long\",\"doc\":\"The index of the pill amongst all pills\"}]}}],\"doc\":\"The impressions of the pills on the screen\",\"default\":null},{\"name\":\"titleImpressions\",\"type\":[\"null\",{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"titleImpressions\",\"fields\":[{\"name\":\"titleId\",\"type\":\"string\",\"doc\":\"The id of the title\"},{\"name\":\"carouselId\",\"type\":\"string\",\"doc\":\"The id of the pill the title is in\"},{\"name\":\"titleIndex\",\"type\":\"long\",\"doc\":\"The index of the title for the pill\"},{\"name\":\"carouselIndex\",\"type\":\"long\",\"doc\":\"The index of the pill in the list of pills\"},{\"name\":\"itemProducerID\",\"type\":[\"null\",\"string\"],\"doc\":\"The id of the service that is responsible for serving this item for Autobot.\",\"default\":null}]}}],\"doc\":\"The impressions of the titles on the screen\",\"default\":null}]}");
  /**
   * null means the list is absent, which is distinct from an empty list. Both are allowed by the
   * schema.
   */
  @Deprecated public java.util.List<cylavio.headerImpressions> headerImpressions;
  @Deprecated public java.util.List<cylavio.titleImpressions> titleImpressions;

  /**
   * Default constructor.
   */
  public impressions() {}

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }

  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return headerImpressions;
    case 1: return titleImpressions;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // The unchecked cast checks neither the List type nor its element types. Wrong elements only
    // fail later when they are read.
    case 0: headerImpressions = (java.util.List<cylavio.headerImpressions>)value$; break;
    case 1: titleImpressions = (java.util.List<cylavio.titleImpressions>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'headerImpressions' field.
   * The impressions of the pills on the screen   */
  public java.util.List<cylavio.headerImpressions> getHeaderImpressions() {
    // Returns the stored list itself, so changes made by the caller show up in this record.
    return headerImpressions;
  }

  /**
   * Sets the value of the 'headerImpressions' field.
   * The impressions of the pills on the screen   * @param value the value to set.
   */
  public void setHeaderImpressions(java.util.List<cylavio.headerImpressions> value) {
    this.headerImpressions = value;
  }

  /**
   * Gets the value of the 'titleImpressions' field.
   * The impressions of the titles on the screen   */
  public java.util.List<cylavio.titleImpressions> getTitleImpressions() {
    return titleImpressions;
  }

  /**
   * Sets the value of the 'titleImpressions' field.
   * The impressions of the titles on the screen   * @param value the value to set.
   */
  public void setTitleImpressions(java.util.List<cylavio.titleImpressions> value) {
    this.titleImpressions = value;
  }

  /** Creates a new impressions RecordBuilder */
  public static cylavio.impressions.Builder newBuilder() {
    return new cylavio.impressions.Builder();
  }
  
  /** Creates a new impressions RecordBuilder by copying an existing Builder */
  public static cylavio.impressions.Builder newBuilder(cylavio.impressions.Builder other) {
    return new cylavio.impressions.Builder(other);
  }
  
  /** Creates a new impressions RecordBuilder by copying an existing impressions instance */
  public static cylavio.impressions.Builder newBuilder(cylavio.impressions other) {
    return new cylavio.impressions.Builder(other);
  }
  
  /**
   * RecordBuilder for impressions instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<impressions>
    implements org.apache.avro.data.RecordBuilder<impressions> {

    private java.util.List<cylavio.headerImpressions> headerImpressions;
    private java.util.List<cylavio.titleImpressions> titleImpressions;

    /** Creates a new Builder */
    private Builder() {
      super(cylavio.impressions.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(cylavio.impressions.Builder other) {
      super(other);
      this.headerImpressions = data().deepCopy(fields()[0].schema(), other.headerImpressions);
      this.titleImpressions = data().deepCopy(fields()[1].schema(), other.titleImpressions);
    }
    
    /** Creates a Builder by copying an existing impressions instance */
    private Builder(cylavio.impressions other) {
            super(cylavio.impressions.SCHEMA$);
      if (isValidValue(fields()[0], other.headerImpressions)) {
        // Deep copy duplicates the list and its nested records, so the builder shares no objects
        // with the source.
        this.headerImpressions = data().deepCopy(fields()[0].schema(), other.headerImpressions);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.titleImpressions)) {
        this.titleImpressions = data().deepCopy(fields()[1].schema(), other.titleImpressions);
        fieldSetFlags()[1] = true;
      }
    }

    /** Gets the value of the 'headerImpressions' field */
    public java.util.List<cylavio.headerImpressions> getHeaderImpressions() {
      return headerImpressions;
    }
    
    /** Sets the value of the 'headerImpressions' field */
    public cylavio.impressions.Builder setHeaderImpressions(java.util.List<cylavio.headerImpressions> value) {
      validate(fields()[0], value);
      // Stores the given list reference without copying it, unlike the copy constructor above.
      this.headerImpressions = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'headerImpressions' field has been set */
    public boolean hasHeaderImpressions() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'headerImpressions' field */
    public cylavio.impressions.Builder clearHeaderImpressions() {
      // Clearing restores the null default at build time.
      headerImpressions = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'titleImpressions' field */
    public java.util.List<cylavio.titleImpressions> getTitleImpressions() {
      return titleImpressions;
    }
    
    /** Sets the value of the 'titleImpressions' field */
    public cylavio.impressions.Builder setTitleImpressions(java.util.List<cylavio.titleImpressions> value) {
      validate(fields()[1], value);
      this.titleImpressions = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'titleImpressions' field has been set */
    public boolean hasTitleImpressions() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'titleImpressions' field */
    public cylavio.impressions.Builder clearTitleImpressions() {
      titleImpressions = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    @Override
    public impressions build() {
      try {
        impressions record = new impressions();
        // Unset fields take the schema default of null, so build() succeeds even when nothing was
        // set.
        record.headerImpressions = fieldSetFlags()[0] ? this.headerImpressions : (java.util.List<cylavio.headerImpressions>) defaultValue(fields()[0]);
        record.titleImpressions = fieldSetFlags()[1] ? this.titleImpressions : (java.util.List<cylavio.titleImpressions>) defaultValue(fields()[1]);
        return record;
      } catch (Exception e) {
        // Failures while resolving defaults are rethrown as unchecked AvroRuntimeException.
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }
}
