/*
 * highlight.js - marks search words in a record page (view/RecordView.highlightWords) and adds the
 * jQuery `taphold` event helper that the app uses: $(document).taphold(handler).
 * Loaded after jQuery wherever jQuery is loaded; highlightWords itself needs no jQuery.
 */

/* Removes the marks made by highlightWords. */
function clearHighlightedWords() {
    var marks = document.querySelectorAll('span.ubhl');
    for (var i = 0; i < marks.length; i++) {
        var m = marks[i], parent = m.parentNode;
        while (m.firstChild) parent.insertBefore(m.firstChild, m);
        parent.removeChild(m);
        parent.normalize();
    }
}

/* Marks every occurrence of the words of q (case-insensitive); returns the number of marks. */
function highlightWords(q) {
    clearHighlightedWords();
    if (!q || q === 'null' || !document.body) return 0;
    var words = String(q).replace(/["*()]/g, ' ').split(/\s+/).filter(function (w) {
        return w.length > 0 && !/^(AND|OR|NOT|NEAR)$/.test(w);
    });
    if (words.length === 0) return 0;
    var re = new RegExp(words.map(function (w) {
        return w.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
    }).join('|'), 'gi');

    var nodes = [];
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    while (walker.nextNode()) {
        var p = walker.currentNode.parentNode.nodeName;
        if (p !== 'SCRIPT' && p !== 'STYLE' && p !== 'NOSCRIPT') nodes.push(walker.currentNode);
    }

    var count = 0;
    nodes.forEach(function (n) {
        var v = n.nodeValue, m, last = 0, frag = null;
        re.lastIndex = 0;
        while ((m = re.exec(v)) !== null) {
            frag = frag || document.createDocumentFragment();
            frag.appendChild(document.createTextNode(v.substring(last, m.index)));
            var span = document.createElement('span');
            span.className = 'ubhl';
            span.style.backgroundColor = '#ffff66';
            span.appendChild(document.createTextNode(m[0]));
            frag.appendChild(span);
            last = m.index + m[0].length;
            count++;
        }
        if (frag) {
            frag.appendChild(document.createTextNode(v.substring(last)));
            n.parentNode.replaceChild(frag, n);
        }
    });
    return count;
}

/* $(el).taphold(handler[, ms]): calls handler after the finger has stayed down ms (default 750) ms. */
(function ($) {
    if (!$ || $.fn.taphold) return;
    $.fn.taphold = function (handler, ms) {
        ms = ms || 750;
        return this.each(function () {
            var el = this, timer = null;
            function cancel() { clearTimeout(timer); timer = null; }
            $(el).on('touchstart', function (e) {
                cancel();
                timer = setTimeout(function () { timer = null; handler.call(el, e); }, ms);
            }).on('touchend touchmove touchcancel', cancel);
        });
    };
})(window.jQuery);
