/*
 * Touch handling of the reflowable reader's page: a tap on a highlight, a link, a video or a
 * picture goes to the reader through the "Epub3" interface; any other tap is a default tap, which
 * the reader takes at the place it saved for it (Epub3.saveTap). Needs kobo_libs.js.
 */
(function () {
    'use strict';

    var _ = window.getKoboInternal()._;
    var bridge = _.bridge;
    var closest = _.closest;
    var isHighlightSpan = _.isHighlightSpan;
    var HIGHLIGHT_ATTR = _.HIGHLIGHT_ATTR;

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
})();
