/*
 * Stand-in for the PopupButton add-on: the browser half of org.vaadin.hene.popupbutton.PopupButtonExtension.
 * While the popup is open it places it under the button (above it when there is no room below, moved
 * left to stay inside the page) and reports a mouse press outside the popup and the button, except in
 * drop-downs and calendars, which open outside the popup. Escape closes it too.
 */
window.org_vaadin_hene_popupbutton_PopupButtonExtension = function () {
    var connector = this;
    var button = connector.getElement(connector.getParentId());
    var popupId = null;
    var popup = null;

    function place() {
        if (!popup || !popup.parentNode) {
            return;
        }
        var anchor = button.getBoundingClientRect();
        var box = popup.getBoundingClientRect();
        var left = Math.max(0, Math.min(anchor.left, window.innerWidth - box.width - 4));
        var top = anchor.bottom + 2;
        if (top + box.height > window.innerHeight && anchor.top - box.height - 2 >= 0) {
            top = anchor.top - box.height - 2;
        }
        if (Math.abs(left - box.left) > 1 || Math.abs(top - box.top) > 1) {
            connector.placePopup(Math.round(left), Math.round(top));
        }
    }

    function onMouseDown(event) {
        var target = event.target;
        if (!popup || popup.contains(target) || button.contains(target)) {
            return;
        }
        if (target.closest && target.closest('.v-overlay-container') && !target.closest('.v-window')) {
            return;
        }
        stopWatching();
        connector.closePopup();
    }

    function onKeyDown(event) {
        if (popup && event.key === 'Escape') {
            stopWatching();
            connector.closePopup();
        }
    }

    function stopWatching() {
        document.removeEventListener('mousedown', onMouseDown, true);
        document.removeEventListener('keydown', onKeyDown, true);
        if (popup) {
            connector.removeResizeListener(popup, place);
        }
        popup = null;
        popupId = null;
    }

    this.popupOpened = function (id) {
        stopWatching();
        popupId = id;
        popup = connector.getElement(popupId);
        if (!popup) {
            return;
        }
        connector.addResizeListener(popup, place);
        document.addEventListener('mousedown', onMouseDown, true);
        document.addEventListener('keydown', onKeyDown, true);
        setTimeout(place, 0);
    };

    this.popupClosed = stopWatching;
    this.onUnregister = stopWatching;
};
