/*
 * Drives the work-session list screen registered under "/sessions", with one instance per UI. It
 * reads session headers from WorkSessionService and maps each to a SessionListingDto for the view,
 * converting dates into the server's zone. showView decides how to show the shared listView: apply
 * a serialized filter passed in the event, build a fresh view, or refresh the existing one.
 * Actions from the view fire show events on the event bus. One opens a single session's elements.
 * The others collect the parameter or function codes in the selected sessions and pass them as a
 * serialized filter to the parameter or function list presenters.
 */
package pl.dormezo.mpp.ui.worksession;

import com.google.common.collect.Sets;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.mp.function.listing.Function2ListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.JsonFunctionFilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.SessionFilters;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterPresenter;
import pl.dormezo.mpp.ui.worksession.elements.WorkSessionElementListPresenter;
import pl.dormezo.mpp.util.ui.filter.MultiCodeFilterComponent;
import pl.dormezo.mpp.util.ui.filter.ParameterFilterComponent;

@SpringComponent
@UIScope
@Navigateable("/sessions")
public class WorkSessionListPresenter implements ShowablePresenter {

   private EventBus eventBus;
   private WorkSessionService workSessionService;
   private FilterSerializator filterSerializator;
   private ParameterFilterService parameterFilterService;
   /**
    * Created lazily by showView or initView and kept across navigations, so a later plain show can
    * refresh it instead of rebuilding it.
    */
   private WorkSessionsListView listView;

   @Autowired
   WorkSessionListPresenter(final EventBus eventBus, final WorkSessionService workSessionService, final FilterSerializator filterSerializator,
                            final ParameterFilterService parameterFilterService) {
      this.eventBus = eventBus;
      this.workSessionService = workSessionService;
      this.filterSerializator = filterSerializator;
      this.parameterFilterService = parameterFilterService;
   }

   List<SessionListingDto> getSessions() {
      final List<WorkSession> sessions = workSessionService.getAllWorkSessionsHeaders();

      return sessions.stream()
            .map(this::createListingDto)
            .collect(Collectors.toList());
   }

   private SessionListingDto createListingDto(final WorkSession workSession) {
      final SessionListingDto dto = new SessionListingDto();
      dto.setUserName(workSession.getUserName());
      dto.setStartDate(convertToLocalDateTime(workSession.getStartDate()));
      dto.setEndDate(convertToLocalDateTime(workSession.getEndDate()));
      dto.setId(workSession.getId());
      dto.setStatus(workSession.getStatus());
      dto.setRemote(workSession.isRemote());
      dto.setDescription(workSession.getDescription());
      return dto;
   }

   /**
    * Null stays null for a session without that date. Otherwise the instant is shown in the JVM
    * default zone, e.g. 12:00 UTC becomes 14:00 on a server set to a UTC+2 zone.
    */
   private LocalDateTime convertToLocalDateTime(final Date date) {
      return (date == null) ? null :
            LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
   }

   /**
    * Branch order matters. A ParameterFilterDto payload wins even when the event comes from the
    * menu. The refresh branch runs only when listView is already set, because
    * isNewOrCalledFromMenu is true whenever listView is null.
    */
   @Override
   public void showView(final ShowEventParameters parameters) {
      if (parameters.getOther() instanceof ParameterFilterDto) {
         applyFilter(parameters);
      } else if (isNewOrCalledFromMenu(parameters)) {
         listView = new WorkSessionsListView(this);
      } else {
         listView.refresh();
      }

      UIUtils.setMainContent(listView);
   }

   /**
    * The cast is guarded by the instanceof test in showView. An existing view is reused and given
    * the deserialized filters rather than replaced.
    */
   private void applyFilter(ShowEventParameters parameters) {
      initView();
      final SessionFilters filter = filterSerializator.deserializeSession(((ParameterFilterDto) parameters.getOther()).getFilter());
      listView.updateFilters(filter);
   }

   private void initView() {
      if (listView == null) {
         this.listView = new WorkSessionsListView(this);
      }
   }

   @Override
   public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
      // Leaves the navigation tree path unchanged when this screen is shown.
      return UpdateTreeParameters.createUnchangedPath();
   }

   /**
    * Loads the full session by id and sends it as the payload of a show event for the session
    * element list.
    */
   void itemSelected(int sessionId) {
      eventBus.fireEvent(Event.newShowEvent(WorkSessionElementListPresenter.class,
            workSessionService.get(sessionId)));
   }

   private boolean isNewOrCalledFromMenu(ShowEventParameters parameters) {
      return listView == null || parameters.isFireFromMenu();
   }

   /**
    * Same mapping as getSessions, but the service narrows the headers by code, types and
    * operations.
    */
   List<SessionListingDto> getWorkSessionsHeadersBy(String code, List<MpElementType> types, List<MpOperation> operations) {
      final List<WorkSession> sessions = workSessionService.getWorkSessionsHeadersBy(code, types, operations);
      return sessions.stream()
            .map(this::createListingDto)
            .collect(Collectors.toList());
   }

   /**
    * The service returns a map keyed by parameter code. If no selected session holds a parameter,
    * the user gets a notice and no navigation happens.
    */
   void showParameters(Set<SessionListingDto> selectedSessions) {
      Map<String, List<Integer>> paramsCodes = workSessionService.findCodesInSessions(getSelectedSessionsIds(selectedSessions),
            MpElementType.PARAMETER);
      if (paramsCodes.isEmpty()) {
         Notification.show(Messages.message("workSession.noParameters"));
         return;
      }
      eventBus.fireEvent(Event.newShowEvent(ParameterPresenter.class, createParameterFilter(paramsCodes)));
   }

   private List<Integer> getSelectedSessionsIds(Set<SessionListingDto> selectedSessions) {
      return selectedSessions.stream().map(SessionListingDto::getId).collect(Collectors.toList());
   }

   /**
    * Only the code criterion and the code-to-list map carry values; the empty string and the four
    * ParameterFilterComponent(null) arguments are passed with no value. Sets.newHashSet copies the
    * map's keys into a separate set, and the source is set to this presenter.
    */
   private ParameterFilterDto createParameterFilter(Map<String, List<Integer>> codesAndSessions) {
      ParameterFilterDto filterDto = new ParameterFilterDto();
      filterDto.setSource(this);
      String filter = filterSerializator.serialize("", new ParameterFilterComponent(null),
            new ParameterFilterComponent(null), new ParameterFilterComponent(null),
            new ParameterFilterComponent(null),
            new MultiCodeFilterComponent(Sets.newHashSet(codesAndSessions.keySet()), null),
            codesAndSessions);
      filterDto.setFilter(filter);
      return filterDto;
   }

   /**
    * Mirrors showParameters for functions, but builds the filter through
    * JsonFunctionFilterSerializator.Builder and uses the MultiCodeFilterComponent from the
    * ui.filter.component package.
    */
   void showFunctions(Set<SessionListingDto> selectedSessions) {
      Map<String, List<Integer>> codes = workSessionService.findCodesInSessions(getSelectedSessionsIds(selectedSessions),
            MpElementType.FUNCTION);
      if (codes.isEmpty()) {
         Notification.show(Messages.message("workSession.noFunctions"));
         return;
      }
      ParameterFilterDto filterDto = new ParameterFilterDto();
      filterDto.setSource(this);
      String filter = filterSerializator.serializeFunction(
            new JsonFunctionFilterSerializator.Builder()
                  .withCodes(new pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent(Sets.newHashSet(codes.keySet()), null))
                  .withCodesAndSessions(codes));
      filterDto.setFilter(filter);
      eventBus.fireEvent(Event.newShowEvent(Function2ListPresenter.class, filterDto));
   }

   String serialize(SessionFilter sessionFilter) {
      return filterSerializator.serialize(sessionFilter);
   }

   ParameterFilterService getParameterFilterService() {
      return parameterFilterService;
   }

   /**
    * Every WorkSessionStatus constant in declaration order, as a fixed-size list.
    */
   Collection<WorkSessionStatus> getStatuses() {
      return Arrays.asList(WorkSessionStatus.values());
   }

   @Data
   static class SessionListingDto implements Serializable {

      private static final long serialVersionUID = 5190056960471424690L;
      private int id;
      /**
       * Transient, so Java serialization drops both dates and they come back null after
       * deserialization.
       */
      private transient LocalDateTime startDate;
      private transient LocalDateTime endDate;
      private WorkSessionStatus status;
      private String userName;
      private String description;
      private boolean remote;

      public SessionListingDto() {
      }

      void setId(final int id) {
         this.id = id;
      }

      void setStartDate(final LocalDateTime startDate) {
         this.startDate = startDate;
      }

      void setEndDate(final LocalDateTime endDate) {
         this.endDate = endDate;
      }

      void setStatus(final WorkSessionStatus status) {
         this.status = status;
      }

      void setUserName(final String userName) {
         this.userName = userName;
      }

      void setDescription(final String description) {
         this.description = description;
      }

      void setRemote(final boolean remote) {
         this.remote = remote;
      }

      int getId() {
         return id;
      }

      LocalDateTime getStartDate() {
         return startDate;
      }

      LocalDateTime getEndDate() {
         return endDate;
      }

      WorkSessionStatus getStatus() {
         return status;
      }

      String getUserName() {
         return userName;
      }

      String getDescription() {
         return description;
      }

      boolean isRemote() {
         return remote;
      }
   }
}
