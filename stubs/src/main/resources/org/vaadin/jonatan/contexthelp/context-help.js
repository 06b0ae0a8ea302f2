/*
 * Stand-in for the ContextHelp add-on: the browser half of org.vaadin.jonatan.contexthelp.ContextHelp.
 * Shows a help text in a bubble beside a component; a click outside the bubble or Escape closes it.
 */
window.org_vaadin_jonatan_contexthelp_ContextHelp = function () {
    var connector = this;
    var bubble = null;

    function hide() {
        if (bubble && bubble.parentNode) {
            bubble.parentNode.removeChild(bubble);
        }
        bubble = null;
        document.removeEventListener('mousedown', onMouseDown, true);
        document.removeEventListener('keydown', onKeyDown, true);
    }

    function onMouseDown(event) {
        if (bubble && !bubble.contains(event.target)) {
            hide();
        }
    }

    function onKeyDown(event) {
        if (event.key === 'Escape') {
            hide();
        }
    }

    this.showHelp = function (connectorId, text, placement) {
        hide();
        var target = connector.getElement(connectorId);
        if (!target) {
            return;
        }
        var box = target.getBoundingClientRect();
        bubble = document.createElement('div');
        bubble.className = 'context-help-bubble context-help-' + placement.toLowerCase();
        bubble.textContent = text;
        document.body.appendChild(bubble);
        // RIGHT: beside the component's right edge, centred on it vertically.
        var top = box.top + box.height / 2 - bubble.offsetHeight / 2;
        bubble.style.left = Math.min(box.right + 10, window.innerWidth - bubble.offsetWidth) + 'px';
        bubble.style.top = Math.max(0, Math.min(top, window.innerHeight - bubble.offsetHeight)) + 'px';
        document.addEventListener('mousedown', onMouseDown, true);
        document.addEventListener('keydown', onKeyDown, true);
    };

    this.onUnregister = hide;
};
