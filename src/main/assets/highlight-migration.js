/*
 * Moves highlights saved by older versions of the app into the current form. Each old highlight
 * is found again by its text in the chapter, and is reported in the current form (element paths
 * with character offsets, as the reader's page script makes them) through the "selection"
 * interface: selection.saveHighlight(json), or selection.saveHighlightError(false) when its text
 * is no longer in the chapter.
 */
(function () {
    'use strict';

    function cssEscape(id) {
        var out = '';
        for (var i = 0; i < id.length; i++) {
            var c = id.charAt(i);
            if (i === 0 && c >= '0' && c <= '9') {
                out += '\\' + c.charCodeAt(0).toString(16) + ' ';
            } else if (/[A-Za-z0-9_\-]/.test(c) || c.charCodeAt(0) > 0x7f) {
                out += c;
            } else {
                out += '\\' + c;
            }
        }
        return out;
    }

    function elementPath(el) {
        if (el.id) {
            return el.localName + '#' + cssEscape(el.id);
        }
        var parent = el.parentNode;
        if (!parent || parent.nodeType !== 1) {
            return el.localName;
        }
        var n = 0;
        for (var c = parent.firstElementChild; c; c = c.nextElementSibling) {
            if (c.localName === el.localName) {
                n++;
            }
            if (c === el) {
                break;
            }
        }
        return elementPath(parent) + ' > ' + el.localName + ':nth-of-type(' + n + ')';
    }

    function textNodes(root) {
        var out = [];
        var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
        var n;
        while ((n = walker.nextNode())) {
            var p = n.parentNode.localName;
            if (p !== 'script' && p !== 'style') {
                out.push(n);
            }
        }
        return out;
    }

    /* Element path and offset into the element's text of a point in the body's text. */
    function placeAt(nodes, starts, position) {
        for (var i = nodes.length - 1; i >= 0; i--) {
            if (starts[i] <= position) {
                var node = nodes[i];
                var el = node.parentNode;
                var inEl = textNodes(el);
                var offset = position - starts[i];
                for (var k = 0; k < inEl.length && inEl[k] !== node; k++) {
                    offset += inEl[k].length;
                }
                return { path: elementPath(el), offset: offset };
            }
        }
        return null;
    }

    function migrate(oldHighlights) {
        var nodes = textNodes(document.body);
        var starts = [];
        var text = '';
        nodes.forEach(function (n) {
            starts.push(text.length);
            text += n.data;
        });
        var from = 0;
        (oldHighlights || []).forEach(function (old) {
            var wanted = old.HighlightText || old.Text || '';
            var at = wanted ? text.indexOf(wanted, from) : -1;
            if (at < 0 && wanted) {
                at = text.indexOf(wanted);
            }
            if (at < 0) {
                window.selection.saveHighlightError(false);
                return;
            }
            from = at + wanted.length;
            var start = placeAt(nodes, starts, at);
            var end = placeAt(nodes, starts, at + wanted.length);
            var migrated = {};
            Object.keys(old).forEach(function (k) {
                migrated[k] = old[k];
            });
            migrated.StartElementPath = start.path;
            migrated.StartCharOffset = start.offset;
            migrated.EndElementPath = end.path;
            migrated.EndCharOffset = end.offset;
            migrated.IsDeleted = !!old.IsDeleted;
            migrated.IsKoboBook = !!old.IsKoboBook;
            migrated.IsAnnotation = !!(old.IsAnnotation || old.NoteText);
            migrated.HighlightText = wanted;
            window.selection.saveHighlight(JSON.stringify(migrated));
        });
        window.selection.finishedApplyingHighlight(true);
    }

    var previous = window.getKoboInternal;
    var internal = previous ? previous() : {};
    internal.migratePre4_3Highlights = migrate;
    window.getKoboInternal = function () {
        return internal;
    };
})();
