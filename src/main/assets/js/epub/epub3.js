/*
 * Page script of the reflowable reader. The reader calls getKoboInternal().<function>(...) and
 * this script reports back through the "Epub3" JavaScript interface.
 *
 * Places in the text are an element path (CSS selector steps from the root: "name#id" or
 * "parent > name:nth-of-type(n)") with a character offset into that element's text. The
 * highlight spans this script inserts are left out of paths, so a place keeps its path when
 * highlights are added or removed.
 */
(function () {
    'use strict';

    var HIGHLIGHT_ATTR = 'data-kobo-highlight';
    var internal = {};
    var state = { pageCount: 0, pageWidth: 0 };
    var lastSelectionText = '';

    function bridge() {
        return window.Epub3 || {};
    }

    function isHighlightSpan(node) {
        return node && node.nodeType === 1 && node.hasAttribute && node.hasAttribute(HIGHLIGHT_ATTR);
    }

    /* Child elements, with the children of highlight spans taken as the parent's own. */
    function childElements(el) {
        var out = [];
        for (var c = el.firstChild; c; c = c.nextSibling) {
            if (c.nodeType !== 1) {
                continue;
            }
            if (isHighlightSpan(c)) {
                out = out.concat(childElements(c));
            } else {
                out.push(c);
            }
        }
        return out;
    }

    /* Nearest ancestor (or self) that is an element and not a highlight span. */
    function realParent(node) {
        var el = node.nodeType === 1 ? node : node.parentNode;
        while (el && isHighlightSpan(el)) {
            el = el.parentNode;
        }
        return el;
    }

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

    function cssUnescape(s) {
        return s.replace(/\\([0-9a-fA-F]{1,6}) ?|\\(.)/g, function (m, hex, ch) {
            return hex ? String.fromCharCode(parseInt(hex, 16)) : ch;
        });
    }

    function elementPath(el) {
        var name = el.localName;
        if (el.id) {
            return name + '#' + cssEscape(el.id);
        }
        var parent = realParent(el.parentNode);
        if (!parent || parent.nodeType !== 1) {
            return name;
        }
        var n = 0;
        var siblings = childElements(parent);
        for (var i = 0; i < siblings.length; i++) {
            if (siblings[i].localName === name) {
                n++;
            }
            if (siblings[i] === el) {
                break;
            }
        }
        return elementPath(parent) + ' > ' + name + ':nth-of-type(' + n + ')';
    }

    function findByPath(path) {
        var steps = path.split(' > ');
        var el = null;
        for (var i = 0; i < steps.length; i++) {
            var step = steps[i];
            var hash = step.indexOf('#');
            if (hash > 0) {
                el = document.getElementById(cssUnescape(step.substring(hash + 1)));
            } else if (i === 0) {
                el = document.documentElement.localName === step ? document.documentElement : null;
            } else {
                var m = /^([^:]+):nth-of-type\((\d+)\)$/.exec(step);
                if (!m || !el) {
                    return null;
                }
                var n = parseInt(m[2], 10);
                var kids = childElements(el);
                el = null;
                for (var k = 0; k < kids.length; k++) {
                    if (kids[k].localName === m[1] && --n === 0) {
                        el = kids[k];
                        break;
                    }
                }
            }
            if (!el) {
                return null;
            }
        }
        return el;
    }

    function textNodesOf(root) {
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

    /* Character offset of (node, offset) within the text of el. */
    function offsetIn(el, node, offset) {
        var nodes = textNodesOf(el);
        var total = 0;
        for (var i = 0; i < nodes.length; i++) {
            if (nodes[i] === node) {
                return total + offset;
            }
            total += nodes[i].length;
        }
        return total;
    }

    /* The text node and offset at a character offset within the text of el. */
    function locate(el, offset) {
        var nodes = textNodesOf(el);
        var total = 0;
        for (var i = 0; i < nodes.length; i++) {
            if (offset <= total + nodes[i].length) {
                return { node: nodes[i], offset: offset - total };
            }
            total += nodes[i].length;
        }
        if (nodes.length) {
            var last = nodes[nodes.length - 1];
            return { node: last, offset: last.length };
        }
        throw new Error('no text at ' + offset);
    }

    /* A place given as a text node index in the body, or as an element path. */
    function resolve(where, offset) {
        if (typeof where === 'number') {
            var nodes = textNodesOf(document.body);
            if (where < 0 || where >= nodes.length) {
                throw new Error('no text node ' + where);
            }
            return { node: nodes[where], offset: Math.min(offset, nodes[where].length) };
        }
        var el = findByPath(where);
        if (!el) {
            throw new Error('no element ' + where);
        }
        return locate(el, offset);
    }

    function place(node, offset) {
        var el = realParent(node);
        return { path: elementPath(el), offset: offsetIn(el, node, offset) };
    }

    function docRect(r) {
        return {
            left: Math.round(r.left + window.pageXOffset),
            top: Math.round(r.top + window.pageYOffset),
            width: Math.round(r.width),
            height: Math.round(r.height)
        };
    }

    function firstRect(el) {
        var rects = el.getClientRects();
        return rects.length ? rects[0] : el.getBoundingClientRect();
    }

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

    internal._ = {
        HIGHLIGHT_ATTR: HIGHLIGHT_ATTR,
        bridge: bridge,
        resolve: resolve,
        place: place,
        findByPath: findByPath,
        docRect: docRect,
        isHighlightSpan: isHighlightSpan
    };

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

    internal.setMultipleColumnsProperties = function (css) {
        if (css && document.body) {
            Object.keys(css).forEach(function (k) {
                document.body.style.setProperty(k, css[k]);
            });
        }
    };

    internal.setElementCSS = function (selector, css) {
        var list = document.querySelectorAll(selector);
        for (var i = 0; i < list.length; i++) {
            for (var k in css) {
                if (css.hasOwnProperty(k)) {
                    list[i].style.setProperty(k, css[k]);
                }
            }
        }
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

    function closest(node, test) {
        while (node && node !== document) {
            if (node.nodeType === 1 && test(node)) {
                return node;
            }
            node = node.parentNode;
        }
        return null;
    }

    document.addEventListener('click', function (event) {
        var target = event.target;
        var link = closest(target, function (n) {
            return n.localName === 'a' && (n.getAttribute('href') || n.getAttributeNS('http://www.w3.org/1999/xlink', 'href'));
        });
        var mark = closest(target, isHighlightSpan);
        if (mark && mark.classList.contains('KBSearch')) {
            event.preventDefault();
            bridge().onSearchHighlightSelected();
            return;
        }
        if (mark) {
            event.preventDefault();
            bridge().onHighlightSelected(mark.getAttribute(HIGHLIGHT_ATTR), link ? link.href : '');
            return;
        }
        if (link) {
            var href = link.href && link.href.baseVal !== undefined ? link.href.baseVal : link.href;
            if (bridge().processLink(href || link.getAttribute('href'))) {
                event.preventDefault();
                return;
            }
        }
        var video = closest(target, function (n) { return n.localName === 'video'; });
        if (video) {
            event.preventDefault();
            bridge().showVideo(video.currentSrc || video.src);
            return;
        }
        var img = closest(target, function (n) { return n.localName === 'img'; });
        if (img) {
            event.preventDefault();
            bridge().showImage(img.src);
            return;
        }
        bridge().processDefaultTap();
    }, false);

    document.addEventListener('selectionchange', function () {
        var text = String(window.getSelection());
        if (!text && lastSelectionText) {
            bridge().selectionDone();
        }
        lastSelectionText = text;
    }, false);

    window.getKoboInternal = function () {
        return internal;
    };
})();
