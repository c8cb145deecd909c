/*
 * Base for builders whose build() runs the subclass's create() and then its validate() on the
 * result. The instance is returned only if validation does not throw.
 */
package com.amazon.firecard.template.utils;

/**
 * A part of the 'curiously recurring generic pattern' builder.
 *
 * @param <T> Type of the outer class that a part of which the builder is being used
 * @param <B> Type of the builder itself
 */
public abstract class BaseBuilder<T, B extends BaseBuilder> {

  /**
   * Creates an instance of type T and validates, if that type supports validating.
   *
   * @return the instance
   */
  public final T build() throws ValidationException {
    final T retValue = create();
    // If validate throws ValidationException here, build() returns nothing, even though create()
    // has already run.
    validate(retValue);
    return retValue;
  }

  /**
   * Creates an instance of type T.
   *
   * @return the instance
   */
  public abstract T create();

  /**
   * Returns this.
   *
   * @return this
   */
  public abstract B getBuilder();

  /*
   * Validates the new instance.
   *
   * It may do nothing, if the type T does not need validating, or, if it does, throw {@link ValidationException}
   *
   * @param toVerify an instance to verify
   * @throws ValidationException if the instance is not valid
   */
  public abstract void validate(T toVerify) throws ValidationException;
}
