/*
 * notes_an.js - note annotation helpers for Pocket ICU record pages (used by notes.js).
 * A note is located by its text: startLocation is the start of the selected text (as collected by
 * ubNotes.rangeText), length is the number of characters it covers. Highlights are
 * <span class="ubnote" data-noteid="ID"> elements; tapping one opens the note (note://edit?noteid=ID).
 * No jQuery needed: the script may be loaded before jQuery or in pages without it.
 */
if (!window.ubNotes) {
    window.ubNotes = (function () {
        var SKIP = { SCRIPT: 1, STYLE: 1, NOSCRIPT: 1, TEXTAREA: 1 };

        /* All text nodes under root, in document order (script/style text left out). */
        function textNodes(root) {
            if (!root) return [];
            if (root.nodeType === 3) return [root];
            var out = [];
            var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, {
                acceptNode: function (n) {
                    return n.parentNode && SKIP[n.parentNode.nodeName] ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
                }
            }, false);
            while (walker.nextNode()) out.push(walker.currentNode);
            return out;
        }

        /* The raw text a range covers, taken from the text nodes (same text that find() searches). */
        function rangeText(range) {
            var s = '';
            textNodes(range.commonAncestorContainer).forEach(function (n) {
                if (!range.intersectsNode(n)) return;
                var v = n.nodeValue;
                var a = n === range.startContainer ? range.startOffset : 0;
                var b = n === range.endContainer ? range.endOffset : v.length;
                if (b > a) s += v.substring(a, b);
            });
            return s;
        }

        /* Finds text in the body; returns {nodes, starts, at} (at = -1 when not found). */
        function find(text) {
            var nodes = textNodes(document.body), starts = [], all = '';
            nodes.forEach(function (n) { starts.push(all.length); all += n.nodeValue; });
            return { nodes: nodes, starts: starts, at: text ? all.indexOf(text) : -1 };
        }

        /* Wraps `length` characters from the place where startText occurs into note spans. */
        function wrap(id, startText, length, color) {
            var f = find(startText);
            if (f.at < 0 || !(length > 0)) return false;
            var start = f.at, end = f.at + length;
            for (var i = 0; i < f.nodes.length; i++) {
                var n = f.nodes[i], ns = f.starts[i], ne = ns + n.nodeValue.length;
                if (ns >= end) break;
                var s = Math.max(start, ns), e = Math.min(end, ne);
                if (s >= e) continue;
                var mid = s > ns ? n.splitText(s - ns) : n;
                if (e - s < mid.nodeValue.length) mid.splitText(e - s);
                if (!/\S/.test(mid.nodeValue)) continue;      // leave whitespace between blocks alone
                var span = document.createElement('span');
                span.className = 'ubnote';
                span.setAttribute('data-noteid', String(id));
                span.style.backgroundColor = color;
                mid.parentNode.insertBefore(span, mid);
                span.appendChild(mid);
            }
            return true;
        }

        /* Replaces a span by its content. */
        function unwrap(span) {
            var parent = span.parentNode;
            if (!parent) return;
            while (span.firstChild) parent.insertBefore(span.firstChild, span);
            parent.removeChild(span);
            parent.normalize();
        }

        function spans(id) {
            var sel = id === undefined ? 'span.ubnote' : 'span.ubnote[data-noteid="' + id + '"]';
            return Array.prototype.slice.call(document.querySelectorAll(sel));
        }

        /* Tapping a highlight opens its note (RecordViewClient handles note:// links). */
        document.addEventListener('click', function (e) {
            var el = e.target;
            while (el && el !== document && !(el.className === 'ubnote' && el.getAttribute('data-noteid'))) el = el.parentNode;
            if (el && el !== document) {
                e.preventDefault();
                window.location.href = 'note://edit?noteid=' + encodeURIComponent(el.getAttribute('data-noteid'));
            }
        }, false);

        return { textNodes: textNodes, rangeText: rangeText, find: find, wrap: wrap, unwrap: unwrap, spans: spans };
    })();
}
