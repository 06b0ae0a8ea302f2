/*
 * Checks the status of an import of a file of codes. If the import succeeded, it splits the codes
 * into those present in the selectable listing and those absent, then opens a modal window showing
 * both groups. setStreamList must be called before handleResult, because both lists start empty
 * and processData only narrows whatever they hold. The inner window reads the outer handler's
 * lists and selectable directly, and its confirm button passes the found codes to the selectable's
 * select method. An interrupted or failed import shows an error dialog instead.
 */
package pl.dormezo.mpp.ui.mp.parametrization;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.SelectImportResultHandler;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;

public class SelectImportHandler implements SelectImportResultHandler {

    public enum HandlerType{
        PARAMETER, FUNCTION
    }


    /**
     * Both lists are replaced by copies of the same input in setStreamList. processData then
     * narrows them in opposite directions.
     */
    private List<String> foundList = new ArrayList<>();
    private List<String> notFoundList = new ArrayList<>();
    private final HandlerType handlerType;
    private ParametrizationSelectable selectable;


    public SelectImportHandler(ParametrizationSelectable selectable, HandlerType type) {
        this.selectable = selectable;
        this.handlerType = type;
    }

    public void handleResult(ImportStatus status) {
        // A blank result counts as success and leads to the selector window. This includes a blank
        // fault text from a file with ERROR status.
        String errorMessage = checkIfSomeProblems(status);
        if(StringUtils.isBlank(errorMessage)){
            processData();
            new FromFileSelectorWindow().open();
        } else {
            showWrongFileResult(errorMessage);
        }
    }

    private String checkIfSomeProblems(ImportStatus status){
        // Interruption is checked first and wins over any per-file status. Otherwise the fault
        // text of the first file with ERROR status is returned, or null when no file failed.
        if(status.isInterrupted()) return Messages.message("parametrization.common.filters.extract.result.interupted");
        List<ImportStatus.FileImportStatus> importList = status.getFileImportStatusList();
        for(ImportStatus.FileImportStatus importStatus : importList){
            if(importStatus.getStatus() == ImportStatus.FileImportStatus.Status.ERROR){
                return importStatus.getFaultInfo();
            }
        }
        return null;
    }

    public void setStreamList(Collection<String> list) {
        // Copies are taken, so the later retainAll and removeAll calls do not change the caller's
        // collection.
        this.foundList = new ArrayList<>(list);
        this.notFoundList = new ArrayList<>(list);
    }

    public HandlerType getType() {
        return this.handlerType;
    }


    private void processData(){
        // Example: imported codes [A, B, C] checked against listed codes [B, C, D] leave foundList
        // as [B, C] and notFoundList as [A]. Within each list the input order is kept, as are
        // repeated entries.
        List<String> tableParFunNames = selectable.getAvailableData().map(ParametrizationListingDto::getCode).collect(Collectors.toList());
        foundList.retainAll(tableParFunNames);
        notFoundList.removeAll(tableParFunNames);
    }

    private void showWrongFileResult(String message){
        InfoDialogBox.openInfo(Messages.message("parametrization.common.filters.importError"),
                message, null);
    }

    /**
     * This is a non-static inner window, so it can only be built through a handler instance. It
     * reads that handler's found and not-found lists at construction.
     */
    public class FromFileSelectorWindow extends Window {

        private static final long serialVersionUID = -2229761139585475128L;
        private VerticalLayout content = new VerticalLayout();
        private Button checkBtn;

        private Table selectedTable;
        private Table notFoundTable;


        FromFileSelectorWindow() {

            super(Messages.message("parametrization.common.filters.upload.title"));
            initShowResultContent();

        }

        private void initShowResultContent(){

            setModal(true);
            setResizable(false);
            center();
            setWidth(700, Sizeable.Unit.PIXELS);

            selectedTable = new Table();
            notFoundTable = new Table();

            selectedTable.addContainerProperty(Messages.message("parametrziation.common.filters.selectedElements"), String.class, null);
            notFoundTable.addContainerProperty(Messages.message("parametrization.common.filters.notFoundElements"), String.class, null);

            selectedTable.setSizeFull();
            notFoundTable.setSizeFull();

            content.addComponent(selectedTable);
            content.addComponent(notFoundTable);

            content.setSpacing(true);
            content.setMargin(true);

            checkBtn = createCheckColumnButton();

            HorizontalLayout layout = new HorizontalLayout();

            Button cancelBtn = new Button(Messages.message("common.cancel"));
            cancelBtn.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 5019806363620874205L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    close();
                }
            });

            layout.addComponent(cancelBtn);
            layout.addComponent(checkBtn);
            layout.setComponentAlignment(checkBtn, Alignment.MIDDLE_RIGHT);
            layout.setSizeFull();
            content.addComponent(layout);
            setContent(content);

            // The tables are filled after the layout is built. Each row's item id is its 1-based
            // position in the source list.
            fillTables(selectedTable, foundList);
            fillTables(notFoundTable, notFoundList);

            setTablesHeight();
        }

        private void fillTables(Table table, List<String> list){
            int index = 1;
            for(Object elem : list){
                table.addItem(new Object[]{elem}, index);
                index++;
            }
        }

        private void setTablesHeight(){
            // The page length is one more than the entry count: three found codes give four, and
            // an empty list gives one.
            selectedTable.setPageLength(foundList.size() + 1);
            notFoundTable.setPageLength(notFoundList.size() + 1);
        }

        private Button createCheckColumnButton() {
            Button checkButton = new Button(Messages.message("parametrization.common.filters.chooseElements"));
            // The button is disabled when no imported code matched, so this window never calls
            // select with an empty list.
            checkButton.setEnabled(!foundList.isEmpty());
            checkButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 5325862180445785164L;
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // This passes the handler's own foundList, not a copy.
                    selectable.select(foundList);
                    close();
                }
            });
            return checkButton;
        }

        public void open(){
            // Attaches the window to the UI bound to the current thread, so it must run while that
            // UI is handling a request.
            UI.getCurrent().addWindow(this);
        }

    }
}
