/*
 * Highlights of the reflowable reader: each highlight is a run of <span> elements carrying the
 * highlight id and its colour class (KBYellow, KBGreen, KBPink, KBBlue, KBSearch, KBSelection).
 * Needs kobo_libs.js.
 */
(function () {
    'use strict';

    var internal = window.getKoboInternal();
    var _ = internal._;
    var ATTR = _.HIGHLIGHT_ATTR;
    var COLOR_CLASSES = ['KBSelection', 'KBSearch', 'KBGreen', 'KBYellow', 'KBPink', 'KBBlue'];

    function spansOf(id) {
        var all = document.querySelectorAll('span[' + ATTR + ']');
        var out = [];
        for (var i = 0; i < all.length; i++) {
            if (all[i].getAttribute(ATTR) === String(id)) {
                out.push(all[i]);
            }
        }
        return out;
    }

    function classesFor(colorClass, isAnnotation) {
        return 'kobo-highlight ' + (colorClass || 'KBYellow') + (isAnnotation ? ' kobo-annotation' : '');
    }

    /* Wraps each piece of text in the range in a highlight span. */
    function wrap(range, id, classes) {
        var root = range.commonAncestorContainer;
        var nodes = [];
        if (root.nodeType === 3) {
            nodes.push(root);
        } else {
            var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
            var n;
            while ((n = walker.nextNode())) {
                if (range.intersectsNode(n)) {
                    nodes.push(n);
                }
            }
        }
        var sc = range.startContainer, so = range.startOffset, ec = range.endContainer, eo = range.endOffset;
        nodes.forEach(function (node) {
            var start = node === sc ? so : 0;
            var end = node === ec ? eo : node.length;
            if (start >= end || !/\S/.test(node.data.substring(start, end))) {
                return;
            }
            var target = node;
            if (end < target.length) {
                target.splitText(end);
            }
            if (start > 0) {
                target = target.splitText(start);
            }
            var span = document.createElement('span');
            span.setAttribute('class', classes);
            span.setAttribute(ATTR, id);
            target.parentNode.insertBefore(span, target);
            span.appendChild(target);
        });
    }

    function rangeOf(start, startOffset, end, endOffset) {
        var s = _.resolve(start, startOffset);
        var e = _.resolve(end, endOffset);
        var range = document.createRange();
        range.setStart(s.node, s.offset);
        range.setEnd(e.node, e.offset);
        return range;
    }

    internal.highlightRects = function (id) {
        var rects = [];
        spansOf(id).forEach(function (span) {
            var list = span.getClientRects();
            for (var i = 0; i < list.length; i++) {
                rects.push(_.docRect(list[i]));
            }
        });
        return rects;
    };

    /* Shows a stored highlight (the reader's highlight JSON). */
    internal.applyHighlight = function (h) {
        var range = rangeOf(h.StartElementPath, h.StartCharOffset, h.EndElementPath, h.EndCharOffset);
        wrap(range, h.HighlightID, classesFor(h.HighlightColor, h.IsAnnotation));
    };

    /*
     * Highlights a new selection and reports it with Epub3.saveHighlight(highlightJson, rectsJson,
     * type), or Epub3.saveHighlightError(type). Start and end are text node indexes in the body or
     * element paths.
     */
    internal.highlightSelection = function (start, startOffset, end, endOffset, isAnnotation, id, isKoboBook, colorClass, type) {
        try {
            var range = rangeOf(start, startOffset, end, endOffset);
            var from = _.place(range.startContainer, range.startOffset);
            var to = _.place(range.endContainer, range.endOffset);
            var text = range.toString();
            wrap(range, id, classesFor(colorClass, isAnnotation));
            var highlight = {
                HighlightID: id,
                StartElementPath: from.path,
                StartCharOffset: from.offset,
                EndElementPath: to.path,
                EndCharOffset: to.offset,
                IsDeleted: false,
                IsKoboBook: !!isKoboBook,
                IsAnnotation: !!isAnnotation,
                HighlightText: text,
                HighlightColor: colorClass
            };
            var rects = { id: id, rects: internal.highlightRects(id) };
            if (!rects.rects.length) {
                throw new Error('nothing highlighted');
            }
            _.bridge().saveHighlight(JSON.stringify(highlight), JSON.stringify(rects), type || '');
        } catch (e) {
            console.log('highlightSelection: ' + e);
            _.bridge().saveHighlightError(type || '');
        }
    };

    internal.deleteHighlights = function (ids) {
        (ids || []).forEach(function (id) {
            spansOf(id).forEach(function (span) {
                var parent = span.parentNode;
                while (span.firstChild) {
                    parent.insertBefore(span.firstChild, span);
                }
                parent.removeChild(span);
                parent.normalize();
            });
        });
    };

    internal.changeHighlightColor = function (id, colorClass) {
        spansOf(id).forEach(function (span) {
            COLOR_CLASSES.forEach(function (c) {
                span.classList.remove(c);
            });
            span.classList.add(colorClass);
        });
    };

    internal.selectHighlight = function (id) {
        internal.deselectedHighlight();
        spansOf(id).forEach(function (span) {
            span.classList.add('kobo-highlight-selected');
        });
    };

    internal.deselectedHighlight = function () {
        var selected = document.querySelectorAll('.kobo-highlight-selected');
        for (var i = 0; i < selected.length; i++) {
            selected[i].classList.remove('kobo-highlight-selected');
        }
    };
})();
