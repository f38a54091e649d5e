/*
 * Page script of the fixed-layout reader's skeleton page (resources/xhtml/fixed-layout-viewer.xhtml):
 * one spread of two iframes, the left and right pages, with a dog-ear over each. The reader calls
 * getKoboInternal().<function>(...); this script reports back through the "device", "util" and
 * "Epub3" JavaScript interfaces.
 */
(function () {
    'use strict';

    var internal = {};
    var dogearSize = 0;
    var dogearScale = 1;
    var loadToken = 0;
    var SMIL_CLASS = 'koboSMILHighlight';

    function byId(id) {
        return document.getElementById(id);
    }

    function frames() {
        return [byId('koboLeftFrame'), byId('koboRightFrame')];
    }

    function frameDocument(frame) {
        try {
            return frame && (frame.contentDocument || frame.contentWindow.document);
        } catch (e) {
            return null;
        }
    }

    function px(el, name, value) {
        if (el) {
            el.style.setProperty(name, value + 'px');
        }
    }

    function report(fn) {
        try {
            fn();
        } catch (e) {
            console.log('kobo-android.js: ' + e);
            if (window.util && window.util.reportError) {
                window.util.reportError();
            }
        }
    }

    /* Sizes the spread: page frames, the margins round them and the whole content. */
    internal.updateDimensions = function (frameWidth, rightWidth, frameHeight, totalWidth, totalHeight,
                                          horizontalMargin, verticalMargin, contentWidth, contentHeight, viewportParams) {
        var spread = byId('koboSpread');
        px(spread, 'left', horizontalMargin);
        px(spread, 'top', verticalMargin);
        px(spread, 'width', contentWidth);
        px(spread, 'height', contentHeight);
        var f = frames();
        px(f[0], 'width', frameWidth);
        px(f[0], 'height', frameHeight);
        px(f[1], 'width', rightWidth);
        px(f[1], 'height', frameHeight);
        f[1].style.display = rightWidth > 0 ? 'inline-block' : 'none';
        px(document.body, 'width', totalWidth);
        px(document.body, 'height', totalHeight);
        var meta = document.querySelector('meta[name=viewport]');
        if (meta) {
            meta.setAttribute('content', 'width=' + totalWidth + ', height=' + totalHeight + (viewportParams || ''));
        }
        layoutEars();
    };

    /*
     * Loads the spread's pages into the frames; once both are loaded (and the given delay has
     * passed) it reports device.chaptersLoaded(hasMultimedia, leftUrl, rightUrl).
     */
    internal.loadNextChapters = function (leftUrl, rightUrl, delay) {
        var token = ++loadToken;
        var f = frames();
        var urls = [leftUrl, rightUrl];
        var pending = 2;
        f.forEach(function (frame, i) {
            frame.onload = function () {
                frame.onload = null;
                report(function () {
                    prepareFrame(frame);
                });
                if (--pending === 0 && token === loadToken) {
                    setTimeout(function () {
                        if (token === loadToken) {
                            report(function () {
                                window.device.chaptersLoaded(hasMultimedia(), leftUrl, rightUrl);
                            });
                        }
                    }, delay || 0);
                }
            };
            frame.setAttribute('src', urls[i]);
        });
    };

    function hasMultimedia() {
        return frames().some(function (frame) {
            var doc = frameDocument(frame);
            return !!(doc && doc.querySelector('audio, video'));
        });
    }

    function closest(node, name) {
        while (node && node.nodeType !== 9) {
            if (node.nodeType === 1 && node.localName === name) {
                return node;
            }
            node = node.parentNode;
        }
        return null;
    }

    /* Taps in a page: links go to the reader, videos play full screen, the rest is a default tap. */
    function prepareFrame(frame) {
        var doc = frameDocument(frame);
        if (!doc || !doc.documentElement) {
            return;
        }
        doc.addEventListener('click', function (event) {
            var link = closest(event.target, 'a');
            if (link) {
                var href = link.href && link.href.baseVal !== undefined ? link.href.baseVal : link.href;
                if (window.Epub3.processLink(href || link.getAttribute('href'))) {
                    event.preventDefault();
                    return;
                }
            }
            var video = closest(event.target, 'video');
            if (video) {
                event.preventDefault();
                window.Epub3.showVideo(video.currentSrc || video.src);
                return;
            }
            window.Epub3.processDefaultTap();
        }, false);
        var style = doc.createElementNS('http://www.w3.org/1999/xhtml', 'style');
        style.textContent = '.' + SMIL_CLASS + ' { background-color: rgba(255, 213, 0, 0.45); }';
        (doc.head || doc.documentElement).appendChild(style);
    }

    document.addEventListener('click', function (event) {
        if (event.target === document.body || event.target === document.documentElement || event.target.id === 'koboSpread') {
            window.Epub3.processDefaultTap();
        }
    }, false);

    /* Read-along: marks the element being read. */
    internal.highlight = function (spanId, isLeftFrame) {
        internal.clearHighlights();
        var doc = frameDocument(frames()[isLeftFrame ? 0 : 1]);
        var el = doc && doc.getElementById(spanId);
        if (el) {
            el.classList.add(SMIL_CLASS);
        }
    };

    internal.clearHighlights = function () {
        frames().forEach(function (frame) {
            var doc = frameDocument(frame);
            var marked = doc ? doc.querySelectorAll('.' + SMIL_CLASS) : [];
            for (var i = 0; i < marked.length; i++) {
                marked[i].classList.remove(SMIL_CLASS);
            }
        });
    };

    internal.stopAudio = function () {
        frames().forEach(function (frame) {
            var doc = frameDocument(frame);
            var media = doc ? doc.querySelectorAll('audio, video') : [];
            for (var i = 0; i < media.length; i++) {
                media[i].pause();
            }
        });
    };

    internal.stopAudioPlayback = internal.stopAudio;

    /* Dog-ears: squares in the top outer corners of the pages, kept the same size on screen. */
    function layoutEars() {
        var size = dogearSize / (dogearScale || 1);
        ['koboLeftEar', 'koboRightEar'].forEach(function (id) {
            var ear = byId(id);
            px(ear, 'width', size);
            px(ear, 'height', size);
        });
    }

    internal.setDogearSizes = function (size) {
        dogearSize = size;
        layoutEars();
    };

    internal.setBothDogEarsScale = function (scale) {
        dogearScale = scale > 0 ? scale : 1;
        layoutEars();
    };

    function showEar(id, show, animate) {
        var ear = byId(id);
        if (ear) {
            ear.classList.toggle('koboEarAnimated', !!animate);
            ear.classList.toggle('koboEarVisible', show);
        }
    }

    internal.showLeftEar = function () { showEar('koboLeftEar', true, true); };
    internal.showRightEar = function () { showEar('koboRightEar', true, true); };
    internal.hideLeftEar = function () { showEar('koboLeftEar', false, true); };
    internal.hideRightEar = function () { showEar('koboRightEar', false, true); };
    internal.showLeftEarNoAnimation = function () { showEar('koboLeftEar', true, false); };
    internal.showRightEarNoAnimation = function () { showEar('koboRightEar', true, false); };
    internal.hideBothEarsNoAnimation = function () {
        showEar('koboLeftEar', false, false);
        showEar('koboRightEar', false, false);
    };

    window.getKoboInternal = function () {
        return internal;
    };

    /* The sizes may have been sent before this page was ready: apply the last ones again. */
    window.addEventListener('load', function () {
        report(function () {
            var js = window.Epub3 && window.Epub3.lastUpdateDimensions ? window.Epub3.lastUpdateDimensions() : null;
            if (js) {
                eval(String(js).replace(/^javascript:/, '').replace(/%25/g, '%'));
            }
        });
    }, false);
})();
