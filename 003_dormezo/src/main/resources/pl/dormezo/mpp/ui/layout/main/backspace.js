/*
 * Keeps the Backspace key from leaving the application: outside an editable field some browsers
 * go back in their history on Backspace. In text fields, text areas and editable content the key
 * deletes as usual. Loaded after jQuery (MainUIView's @JavaScript order).
 */
(function ($) {
    var NOT_TEXT_INPUTS = /^(button|checkbox|color|file|hidden|image|radio|range|reset|submit)$/i;

    function isEditable(element) {
        if (!element) {
            return false;
        }
        if (element.isContentEditable) {
            return true;
        }
        var tag = element.tagName ? element.tagName.toLowerCase() : '';
        if (tag === 'textarea') {
            return !element.readOnly && !element.disabled;
        }
        if (tag === 'input') {
            return !NOT_TEXT_INPUTS.test(element.type || 'text') && !element.readOnly && !element.disabled;
        }
        return false;
    }

    $(document).on('keydown', function (event) {
        if (event.which === 8 && !isEditable(event.target)) {
            event.preventDefault();
        }
    });
})(jQuery);
