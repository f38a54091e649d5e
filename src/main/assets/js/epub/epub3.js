/*
 * Page script of the reflowable reader. The reader calls getKoboInternal().<function>(...) and
 * this script reports back through the "Epub3" JavaScript interface. Needs kobo_libs.js.
 */
(function () {
    'use strict';

    var internal = window.getKoboInternal();
    var _ = internal._;
    var bridge = _.bridge;
    var HIGHLIGHT_ATTR = _.HIGHLIGHT_ATTR;
    var isHighlightSpan = _.isHighlightSpan;
    var elementPath = _.elementPath;
    var findByPath = _.findByPath;
    var realParent = _.realParent;
    var docRect = _.docRect;
    var firstRect = _.firstRect;
    var state = { pageCount: 0, pageWidth: 0 };
    var lastSelectionText = '';

    function currentWritingMode() {
        var style = window.getComputedStyle(document.documentElement);
        var bodyStyle = document.body ? window.getComputedStyle(document.body) : style;
        var mode = bodyStyle.writingMode || bodyStyle.webkitWritingMode || style.writingMode || style.webkitWritingMode || '';
        if (mode === 'tb-rl' || mode === 'tb' || mode === 'vertical-rl') {
            return 'vertical-rl';
        }
        if (mode === 'tb-lr' || mode === 'vertical-lr') {
            return 'vertical-lr';
        }
        return 'horizontal-tb';
    }

    internal.setupChapter = function (highlights, anchors, writingMode, pageCount, pageWidth) {
        state.pageCount = pageCount;
        state.pageWidth = pageWidth;
        var highlightRects = [];
        (highlights || []).forEach(function (h) {
            if (h.IsDeleted) {
                return;
            }
            try {
                internal.applyHighlight(h);
                highlightRects.push({ id: h.HighlightID, rects: internal.highlightRects(h.HighlightID) });
            } catch (e) {
                console.log('setupChapter: highlight ' + h.HighlightID + ': ' + e);
            }
        });
        var anchorPositions = [];
        (anchors || []).forEach(function (a) {
            var el = a.AnchorValue ? document.getElementById(a.AnchorValue) : null;
            if (el) {
                var r = docRect(firstRect(el));
                anchorPositions.push({ id: a.AnchorValue, left: r.left, top: r.top });
            }
        });
        bridge().finishedSetupChapter(JSON.stringify(anchorPositions), JSON.stringify(highlightRects),
            currentWritingMode() || writingMode);
    };

    /* Reports the element at the start of the page whose left (right when vertical) edge is given. */
    internal.getTagIdFromOffset = function (left, top, isVertical) {
        var width = state.pageWidth || window.innerWidth;
        var from = isVertical ? left - width : left;
        var to = isVertical ? left : left + width;
        var all = document.body.getElementsByTagName('*');
        var found = null;
        for (var i = 0; i < all.length && !found; i++) {
            var el = all[i];
            if (isHighlightSpan(el) || !el.getClientRects().length) {
                continue;
            }
            var r = docRect(firstRect(el));
            var x = isVertical ? r.left + r.width : r.left;
            if (x >= from && x < to && el.textContent.replace(/\s/g, '').length) {
                found = el;
            }
        }
        if (found) {
            var tagged = found;
            while (tagged && !tagged.id && tagged !== document.body) {
                tagged = tagged.parentNode;
            }
            bridge().saveBookmark(tagged && tagged.id && tagged !== document.body ? tagged.id : elementPath(realParent(found)));
        } else {
            bridge().saveBookmark('');
        }
    };

    /* Turns to the page of an element given by id, highlight id or element path. */
    internal.goToPageWithElement = function (tag) {
        var el = document.getElementById(tag) ||
            document.querySelector('span[' + HIGHLIGHT_ATTR + '="' + tag.replace(/"/g, '\\"') + '"]') ||
            (tag.indexOf(' > ') > 0 || tag.indexOf('#') > 0 ? findByPath(tag) : null);
        if (el) {
            var r = docRect(firstRect(el));
            bridge().goToPageFromPoint(r.left, r.top);
        }
    };

    internal.stopAudioPlayback = function () {
        var media = document.querySelectorAll('audio, video');
        for (var i = 0; i < media.length; i++) {
            media[i].pause();
        }
    };

    document.addEventListener('selectionchange', function () {
        var text = String(window.getSelection());
        if (!text && lastSelectionText) {
            bridge().selectionDone();
        }
        lastSelectionText = text;
    }, false);
})();
