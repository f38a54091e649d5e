/* Page utilities of the reflowable reader: styles set on the page's elements. Needs kobo_libs.js. */
(function () {
    'use strict';

    var internal = window.getKoboInternal();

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
})();
