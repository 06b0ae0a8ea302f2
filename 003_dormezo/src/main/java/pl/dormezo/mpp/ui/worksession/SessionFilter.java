/*
 * Holds work-session search criteria as a mutable bean. The criteria are an element code, sets of
 * element types and operations, user name, id, status, description, and two date ranges, one
 * bounding start dates and one bounding end dates. Values go in through the three-value
 * constructor, the package-private chainable with* methods or the public setters, and come out
 * through getters. WorkSessionListPresenter.serialize hands a filter to the filter serializer. No
 * field is checked or defaulted, so any criterion left unset stays null.
 */
package pl.dormezo.mpp.ui.worksession;

import java.time.LocalDate;
import java.util.Set;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

public  final class SessionFilter {
   private String code;
   private Set<MpElementType> types;
   private Set<MpOperation> operations;
   private String userName;
   private LocalDate startDateFrom;
   private LocalDate startDateTo;
   private LocalDate endDateFrom;
   private LocalDate endDateTo;
   private String id;
   private WorkSessionStatus status;
   private String description;

   public SessionFilter() {

   }

   /**
    * Keeps the given sets by reference without copying, so later changes a caller makes to them
    * show through getTypes and getOperations.
    */
   public SessionFilter(String code, Set<MpElementType> types, Set<MpOperation> operations) {
      this.code = code;
      this.types = types;
      this.operations = operations;
   }

   /**
    * Each with* method sets one field and returns this same instance, so calls chain, e.g. new
    * SessionFilter(code, types, ops).withUserName(name).withStatus(status). Being package-private,
    * they are usable only within this package.
    */
   SessionFilter withUserName(String userName) {
      this.userName = userName;
      return this;
   }

   /**
    * From and To values are stored independently; nothing here requires From to come before To.
    */
   SessionFilter withStartDateFrom(LocalDate dateFrom) {
      this.startDateFrom = dateFrom;
      return this;
   }

   SessionFilter withStartDateTo(LocalDate dateTo) {
      this.startDateTo = dateTo;
      return this;
   }

   SessionFilter withEndDateFrom(LocalDate dateFrom) {
      this.endDateFrom = dateFrom;
      return this;
   }

   SessionFilter withEndDateTo(LocalDate dateTo) {
      this.endDateTo = dateTo;
      return this;
   }

   SessionFilter withId(String id) {
      this.id = id;
      return this;
   }

   SessionFilter withStatus(WorkSessionStatus status) {
      this.status = status;
      return this;
   }

   SessionFilter withDescription(String description) {
      this.description = description;
      return this;
   }

   public String getCode() {
      return code;
   }

   public Set<MpElementType> getTypes() {
      return types;
   }

   public Set<MpOperation> getOperations() {
      return operations;
   }

   public String getUserName() {
      return userName;
   }

   public LocalDate getStartDateFrom() {
      return startDateFrom;
   }

   public LocalDate getStartDateTo() {
      return startDateTo;
   }

   public LocalDate getEndDateFrom() {
      return endDateFrom;
   }

   public LocalDate getEndDateTo() {
      return endDateTo;
   }

   public String getId() {
      return id;
   }

   public WorkSessionStatus getStatus() {
      return status;
   }

   public String getDescription() {
      return description;
   }

   public void setCode(String code) {
      this.code = code;
   }

   public void setTypes(Set<MpElementType> types) {
      this.types = types;
   }

   public void setOperations(Set<MpOperation> operations) {
      this.operations = operations;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public void setStartDateFrom(LocalDate startDateFrom) {
      this.startDateFrom = startDateFrom;
   }

   public void setStartDateTo(LocalDate startDateTo) {
      this.startDateTo = startDateTo;
   }

   public void setEndDateFrom(LocalDate endDateFrom) {
      this.endDateFrom = endDateFrom;
   }

   public void setEndDateTo(LocalDate endDateTo) {
      this.endDateTo = endDateTo;
   }

   public void setId(String id) {
      this.id = id;
   }

   public void setStatus(WorkSessionStatus status) {
      this.status = status;
   }

   public void setDescription(String description) {
      this.description = description;
   }
}
