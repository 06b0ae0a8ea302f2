/*
 * Asks for confirmation before the browser tab or window holding the application is closed or
 * reloaded. MainUIView hands over the localized question with setControlTab(msg);
 * setControlTab(undefined) (FunctionEdit, FunctionEditPresenter) stops asking.
 */
(function () {
    var closeTabMessage;

    window.setControlTab = function (msg) {
        closeTabMessage = msg;
    };

    window.addEventListener('beforeunload', function (event) {
        if (closeTabMessage === undefined || closeTabMessage === null) {
            return undefined;
        }
        // Browsers show their own text; setting returnValue is what makes them ask.
        event.preventDefault();
        event.returnValue = closeTabMessage;
        return closeTabMessage;
    });
})();
