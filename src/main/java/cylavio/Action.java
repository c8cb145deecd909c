package cylavio;

@SuppressWarnings("all")
public class Action extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Field order is type (0), name (1), itemProducerID (2). The indices in get, put, fieldSetFlags
   * and fields() all rely on it. type is a plain string with no default. The other two accept null
   * and default to null.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Action\",\"namespace\":\"cylavio\",\"fields\":[{\"name\":\"type\",\"type\":\"string\",\"doc\":\"the type of action that occurred\"},{\"name\":\"name\",\"type\":[\"null\",\"string\"],\"doc\":\"the titleId of the associated action\",\"default\":null},{\"name\":\"itemProducerID\",\"type\":[\"null\",\"string\"],\"doc\":\"The id of the service that is responsible for serving this item for Autobot.\",\"default\":null}]}");
  /**
   * Writing these fields directly, or through the record's setters, skips the schema validation
   * that the Builder applies.
   */
  @Deprecated public java.lang.CharSequence type;
  @Deprecated public java.lang.CharSequence name;
  @Deprecated public java.lang.CharSequence itemProducerID;

  /**
   * Default constructor.
   */
  public Action() {}

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }

  @Override
  public java.lang.Object get(int field$) {
    // Indices follow schema field order. Any other index throws AvroRuntimeException.
    switch (field$) {
    case 0: return type;
    case 1: return name;
    case 2: return itemProducerID;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // The cast is unchecked against the schema. A non-CharSequence value throws ClassCastException
    // here.
    case 0: type = (java.lang.CharSequence)value$; break;
    case 1: name = (java.lang.CharSequence)value$; break;
    case 2: itemProducerID = (java.lang.CharSequence)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'type' field.
   * the type of action that occurred   */
  public java.lang.CharSequence getType() {
    return type;
  }

  /**
   * Sets the value of the 'type' field.
   * the type of action that occurred   * @param value the value to set.
   */
  public void setType(java.lang.CharSequence value) {
    this.type = value;
  }

  /**
   * Gets the value of the 'name' field.
   * the titleId of the associated action   */
  public java.lang.CharSequence getName() {
    return name;
  }

  /**
   * Sets the value of the 'name' field.
   * the titleId of the associated action   * @param value the value to set.
   */
  public void setName(java.lang.CharSequence value) {
    this.name = value;
  }

  /**
   * Gets the value of the 'itemProducerID' field.
   * The id of the service that is responsible for serving this item for Autobot.   */
  public java.lang.CharSequence getItemProducerID() {
    return itemProducerID;
  }

  /**
   * Sets the value of the 'itemProducerID' field.
   * The id of the service that is responsible for serving this item for Autobot.   * @param value the value to set.
   */
  public void setItemProducerID(java.lang.CharSequence value) {
    this.itemProducerID = value;
  }

  /** Creates a new Action RecordBuilder */
  public static cylavio.Action.Builder newBuilder() {
    return new cylavio.Action.Builder();
  }
  
  /** Creates a new Action RecordBuilder by copying an existing Builder */
  public static cylavio.Action.Builder newBuilder(cylavio.Action.Builder other) {
    return new cylavio.Action.Builder(other);
  }
  
  /** Creates a new Action RecordBuilder by copying an existing Action instance */
  public static cylavio.Action.Builder newBuilder(cylavio.Action other) {
    return new cylavio.Action.Builder(other);
  }
  
  /**
   * RecordBuilder for Action instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<Action>
    implements org.apache.avro.data.RecordBuilder<Action> {

    private java.lang.CharSequence type;
    private java.lang.CharSequence name;
    private java.lang.CharSequence itemProducerID;

    /** Creates a new Builder */
    private Builder() {
      super(cylavio.Action.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(cylavio.Action.Builder other) {
      super(other);
      this.type = data().deepCopy(fields()[0].schema(), other.type);
      this.name = data().deepCopy(fields()[1].schema(), other.name);
      this.itemProducerID = data().deepCopy(fields()[2].schema(), other.itemProducerID);
    }
    
    /** Creates a Builder by copying an existing Action instance */
    private Builder(cylavio.Action other) {
            super(cylavio.Action.SCHEMA$);
      // Only values that pass the schema check are deep-copied and marked as set. For example, a
      // null type stays unset, and build() would then fail.
      if (isValidValue(fields()[0], other.type)) {
        this.type = data().deepCopy(fields()[0].schema(), other.type);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.name)) {
        this.name = data().deepCopy(fields()[1].schema(), other.name);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.itemProducerID)) {
        this.itemProducerID = data().deepCopy(fields()[2].schema(), other.itemProducerID);
        fieldSetFlags()[2] = true;
      }
    }

    /** Gets the value of the 'type' field */
    public java.lang.CharSequence getType() {
      return type;
    }
    
    /** Sets the value of the 'type' field */
    public cylavio.Action.Builder setType(java.lang.CharSequence value) {
      // A value the schema rejects, such as null for type, fails here before anything is stored.
      validate(fields()[0], value);
      this.type = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'type' field has been set */
    public boolean hasType() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'type' field */
    public cylavio.Action.Builder clearType() {
      // Clearing resets the flag, so build() falls back to the schema default. type has none.
      type = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'name' field */
    public java.lang.CharSequence getName() {
      return name;
    }
    
    /** Sets the value of the 'name' field */
    public cylavio.Action.Builder setName(java.lang.CharSequence value) {
      validate(fields()[1], value);
      this.name = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'name' field has been set */
    public boolean hasName() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'name' field */
    public cylavio.Action.Builder clearName() {
      name = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'itemProducerID' field */
    public java.lang.CharSequence getItemProducerID() {
      return itemProducerID;
    }
    
    /** Sets the value of the 'itemProducerID' field */
    public cylavio.Action.Builder setItemProducerID(java.lang.CharSequence value) {
      validate(fields()[2], value);
      this.itemProducerID = value;
      fieldSetFlags()[2] = true;
      return this; 
    }
    
    /** Checks whether the 'itemProducerID' field has been set */
    public boolean hasItemProducerID() {
      return fieldSetFlags()[2];
    }
    
    /** Clears the value of the 'itemProducerID' field */
    public cylavio.Action.Builder clearItemProducerID() {
      itemProducerID = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    @Override
    public Action build() {
      try {
        Action record = new Action();
        // Unset fields take their schema default. Because type has no default, building without
        // setting it throws, and the exception is rethrown as AvroRuntimeException.
        record.type = fieldSetFlags()[0] ? this.type : (java.lang.CharSequence) defaultValue(fields()[0]);
        record.name = fieldSetFlags()[1] ? this.name : (java.lang.CharSequence) defaultValue(fields()[1]);
        record.itemProducerID = fieldSetFlags()[2] ? this.itemProducerID : (java.lang.CharSequence) defaultValue(fields()[2]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }
}
