/*
 * Stand-in for the AceEditor add-on's suggestion popup: the browser half of
 * org.vaadin.aceeditor.SuggestionExtension. Ctrl+Space in the editor asks the server for suggestions
 * for the text and cursor; the list opens at the cursor; arrows move, Enter/Tab or a click applies
 * (the server rewrites the text), Escape or any other key closes it.
 */
window.org_vaadin_aceeditor_SuggestionExtension = function () {
    var connector = this;
    var area = connector.getElement(connector.getParentId());
    if (area && area.tagName !== 'TEXTAREA') {
        area = area.querySelector('textarea');
    }
    var popup = null;
    var items = [];
    var selected = 0;

    function close() {
        if (popup && popup.parentNode) {
            popup.parentNode.removeChild(popup);
        }
        popup = null;
        items = [];
    }

    // Screen position just below the cursor, measured with the text area's own font.
    function cursorPosition() {
        var style = window.getComputedStyle(area);
        var fontSize = parseFloat(style.fontSize) || 13;
        var lineHeight = parseFloat(style.lineHeight) || fontSize * 1.2;
        var lines = area.value.substring(0, area.selectionStart).split('\n');
        var context = document.createElement('canvas').getContext('2d');
        context.font = style.fontStyle + ' ' + style.fontWeight + ' ' + style.fontSize + ' ' + style.fontFamily;
        var column = context.measureText(lines[lines.length - 1].replace(/\t/g, '    ')).width;
        var box = area.getBoundingClientRect();
        var left = box.left + (parseFloat(style.paddingLeft) || 0) + column - area.scrollLeft;
        var top = box.top + (parseFloat(style.paddingTop) || 0) + lines.length * lineHeight - area.scrollTop;
        return {
            left: Math.max(0, Math.min(left, window.innerWidth - 200)),
            top: Math.max(0, Math.min(top, window.innerHeight - 60))
        };
    }

    function apply() {
        var index = selected;
        close();
        connector.applySuggestion(index);
    }

    function render() {
        while (popup.firstChild) {
            popup.removeChild(popup.firstChild);
        }
        var list = document.createElement('div');
        list.className = 'ace-suggestion-list';
        items.forEach(function (item, index) {
            var row = document.createElement('div');
            row.className = 'ace-suggestion-item' + (index === selected ? ' ace-suggestion-selected' : '');
            row.textContent = item.display;
            row.addEventListener('mousedown', function (event) {
                event.preventDefault();
                selected = index;
                apply();
            });
            list.appendChild(row);
        });
        popup.appendChild(list);
        var current = list.children[selected];
        if (current) {
            current.scrollIntoView({block: 'nearest'});
        }
        if (items[selected].description) {
            var description = document.createElement('div');
            description.className = 'ace-suggestion-description';
            description.textContent = items[selected].description;
            popup.appendChild(description);
        }
    }

    this.showSuggestions = function (suggestions) {
        close();
        if (!suggestions || suggestions.length === 0) {
            return;
        }
        items = suggestions;
        selected = 0;
        popup = document.createElement('div');
        popup.className = 'ace-suggestion-popup';
        var position = cursorPosition();
        popup.style.left = position.left + 'px';
        popup.style.top = position.top + 'px';
        document.body.appendChild(popup);
        render();
    };

    function onKeyDown(event) {
        if (event.ctrlKey && (event.key === ' ' || event.keyCode === 32)) {
            event.preventDefault();
            close();
            connector.suggest(area.value, area.selectionStart);
            return;
        }
        if (!popup) {
            return;
        }
        if (event.key === 'ArrowDown' || event.key === 'ArrowUp') {
            event.preventDefault();
            selected = (selected + (event.key === 'ArrowDown' ? 1 : items.length - 1)) % items.length;
            render();
        } else if (event.key === 'Enter' || event.key === 'Tab') {
            event.preventDefault();
            apply();
        } else if (event.key === 'Escape') {
            event.preventDefault();
            event.stopPropagation();
            close();
        } else if (['Shift', 'Control', 'Alt', 'Meta'].indexOf(event.key) < 0) {
            close();
        }
    }

    if (area) {
        area.addEventListener('keydown', onKeyDown);
        area.addEventListener('blur', close);
    }

    this.onUnregister = function () {
        close();
        if (area) {
            area.removeEventListener('keydown', onKeyDown);
            area.removeEventListener('blur', close);
        }
    };
};
