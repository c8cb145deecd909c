/*
 * Data holder for feedback on a push notification. It adds an entity id, an entity list, an entity
 * type, feedback text and a program id to the fields inherited from PushNotificationEvent. Callers
 * fill it through setters, and it compares by value: hashCode mixes the parent's hash, a per-class
 * constant and the five fields, and equals needs the parent's equals plus a field-by-field
 * Helper.equals.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;

import java.util.Arrays;
import java.util.List;

public class PushNotificationFeedbackEvent extends PushNotificationEvent implements ClientOutput, ClientInput {
   /**
    * Hash of the fully qualified class name, mixed into hashCode so this event type gets a hash
    * term that sibling event types sharing the same base fields do not.
    */
   private static final int classNameHashCode = Arrays.hashCode(new Object[]{"com.amazon.mobilepushfrontend.PushNotificationFeedbackEvent"});
   private String entityId;
   private List<String> entityList;
   private String entityType;
   private String feedback;
   private Long programId;

   public String getEntityId() {
      return this.entityId;
   }

   public void setEntityId(String entityId) {
      this.entityId = entityId;
   }

   public List<String> getEntityList() {
      return this.entityList;
   }

   public void setEntityList(List<String> entityList) {
      this.entityList = entityList;
   }

   public String getEntityType() {
      return this.entityType;
   }

   public void setEntityType(String entityType) {
      this.entityType = entityType;
   }

   public String getFeedback() {
      return this.feedback;
   }

   public void setFeedback(String feedback) {
      this.feedback = feedback;
   }

   public Long getProgramId() {
      return this.programId;
   }

   public void setProgramId(Long programId) {
      this.programId = programId;
   }

   public int hashCode() {
      // Each field compared in equals is also hashed here, which keeps equal events at equal
      // hashes, so a field added to one method must be added to the other. Null fields hash as 0
      // under Arrays.hashCode.
      return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), Integer.valueOf(classNameHashCode), this.entityId, this.entityList, this.entityType, this.feedback, this.programId});
   }

   public boolean equals(Object other) {
      // instanceof is false for null, so equals(null) returns false before the cast is reached.
      if(!(other instanceof PushNotificationFeedbackEvent)) {
         return false;
      } else {
         PushNotificationFeedbackEvent event = (PushNotificationFeedbackEvent)other;
         return super.equals(other) && Helper.equals(this.entityId, event.entityId) && Helper.equals(this.entityList, event.entityList) && Helper.equals(this.entityType, event.entityType) && Helper.equals(this.feedback, event.feedback) && Helper.equals(this.programId, event.programId);
      }
   }
}
