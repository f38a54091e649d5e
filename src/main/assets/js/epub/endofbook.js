/* Draws the text of the end-of-book button onto its canvas. */
(function () {
    'use strict';
    function draw() {
        var canvas = document.getElementById('koboEndOfBookCanvas');
        if (!canvas || !canvas.getContext) {
            return;
        }
        var text = canvas.textContent;
        var style = window.getComputedStyle(canvas);
        canvas.width = canvas.clientWidth;
        canvas.height = canvas.clientHeight;
        var ctx = canvas.getContext('2d');
        ctx.fillStyle = style.color || '#000000';
        ctx.font = Math.round(canvas.height * 0.45) + 'px sans-serif';
        ctx.textAlign = 'center';
        ctx.textBaseline = 'middle';
        ctx.fillText(text, canvas.width / 2, canvas.height / 2);
    }
    window.addEventListener('load', draw, false);
})();
