/*
 * An Item holding a titled list of actions for an options menu. The Builder takes the title up
 * front and gathers actions. create hands them to a private constructor that builds its own
 * ArrayList from them, and validation requires a non-empty title and a non-empty action list. The
 * no-argument constructor exists for Jackson. The copy constructor passes the action list through
 * CopyUtils. equals and hashCode extend the Item versions with title and actions.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class OptionsMenu extends Item {
  /**
   * Title of the options menu
   */
  private String title;

  /**
   * List of actions to show in options menu
   */
  private List<Action> actions;

  public String getTitle() {
    return title;
  }

  public List<Action> getActions() {
    return actions;
  }

  /**
   * Used by jackson serialization
   */
  private OptionsMenu() {
  }

  @Override
  public Item copy() {
    return new OptionsMenu(this);
  }

  /**
   * Copy constructor
   */
  private OptionsMenu(OptionsMenu source) {
    super(source);
    title = source.title;
    actions = CopyUtils.copyList(source.actions);
  }

  public static final class Builder extends Item.Builder<OptionsMenu, Builder> {
    private String title;
    private List<Action> actions = new ArrayList<>();

    public Builder(String title) {
      this.title = title;
    }

    public Builder withAction(Action action) {
      actions.add(action);
      return this;
    }

    /**
     * Empties whatever list was held before, which may be a list passed in by an earlier call. It
     * then adopts the caller's list itself, so later withAction calls add into that list.
     */
    public Builder withActions(List<Action> actions) {
      this.actions.clear();
      this.actions = actions;
      return this;
    }

    @Override
    public OptionsMenu create() {
      return new OptionsMenu(this);
    }

    @Override
    public void validate(OptionsMenu menu) throws ValidationException {
      ValidationUtils.checkNotEmpty(menu.title, "title");
      ValidationUtils.checkNotEmpty(menu.actions, "actions");
    }

    @Override
    public OptionsMenu.Builder getBuilder() {
      return this;
    }
  }

  private OptionsMenu(OptionsMenu.Builder builder) {
    super(builder);
    title = builder.title;
    // A shallow copy: Action objects are shared with the builder, but later list changes in the
    // builder don't reach the menu.
    actions = new ArrayList<>(builder.actions);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof OptionsMenu)) return false;
    if (!super.equals(obj)) return false;
    OptionsMenu other = (OptionsMenu)obj;
    return Objects.equals(title, other.title) &&
            Objects.equals(actions, other.actions) &&
            super.equals(obj);
  }

  @Override
  public int hashCode() {
    // Includes the super hash, title and actions, which are the same parts equals compares.
    return Objects.hash(super.hashCode(), title, actions);
  }
}
