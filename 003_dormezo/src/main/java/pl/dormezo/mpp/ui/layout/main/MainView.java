/*
 * Contract for the main window: init with presenter and build info, then show or read the content
 * view.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.ui.Component;

import pl.dormezo.mpp.util.ui.BuildVersionLabel;

public interface MainView extends Component {

  void init(MainPresenter mainPresenter, BuildVersionLabel buildVersionLabel);

  void showView(Component view);

  Component getView();

}
