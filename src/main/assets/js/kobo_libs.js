/*
 * Library of the reflowable reader's page scripts (loaded before them): the object the reader
 * reaches through getKoboInternal(), the bridge to the "Epub3" JavaScript interface, and places in
 * the text. The other scripts take its helpers from getKoboInternal()._.
 *
 * Places in the text are an element path (CSS selector steps from the root: "name#id" or
 * "parent > name:nth-of-type(n)") with a character offset into that element's text. The
 * highlight spans the highlight script inserts are left out of paths, so a place keeps its path
 * when highlights are added or removed.
 */
(function () {
    'use strict';

    var HIGHLIGHT_ATTR = 'data-kobo-highlight';
    var internal = {};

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

    function closest(node, test) {
        while (node && node !== document) {
            if (node.nodeType === 1 && test(node)) {
                return node;
            }
            node = node.parentNode;
        }
        return null;
    }

    internal._ = {
        HIGHLIGHT_ATTR: HIGHLIGHT_ATTR,
        bridge: bridge,
        resolve: resolve,
        place: place,
        findByPath: findByPath,
        elementPath: elementPath,
        realParent: realParent,
        docRect: docRect,
        firstRect: firstRect,
        closest: closest,
        isHighlightSpan: isHighlightSpan
    };

    window.getKoboInternal = function () {
        return internal;
    };
})();
