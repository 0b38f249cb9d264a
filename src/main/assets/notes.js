/*
 * notes.js - the note and selection functions that the app calls with wv.loadUrl("javascript: ...").
 * Results go back to Java through alert('ubnote:'|'ubcopy:'|'ubglimpse:' + JSON) (utility/RecordWebChromeClient).
 * Needs notes_an.js (window.ubNotes) at call time; no jQuery needed.
 */

/* Highlights one note: startLocation = the note's start text, length = characters covered, color = '#rrggbb'. */
function androidHighlight(id, startLocation, length, color) {
    if (!window.ubNotes) return false;
    androidUnHighlight(id);
    return ubNotes.wrap(id, String(startLocation), Number(length), color);
}

/* Changes the colour of a note's highlight. */
function androidChangeColor(id, color) {
    if (!window.ubNotes) return;
    ubNotes.spans(id).forEach(function (s) { s.style.backgroundColor = color; });
}

/* Removes a note's highlight. */
function androidUnHighlight(id) {
    if (!window.ubNotes) return;
    ubNotes.spans(id).forEach(ubNotes.unwrap);
}

/* Removes every note highlight. */
function unHighlightAllNotes() {
    if (!window.ubNotes) return;
    ubNotes.spans().forEach(ubNotes.unwrap);
}

/* Highlights a list of notes: JSON array (or its text) of {id, startLocation, length, note, color}. */
function listNotes(json) {
    var notes;
    try {
        notes = typeof json === 'string' ? JSON.parse(json) : json;
    } catch (e) {
        return 0;
    }
    var count = 0;
    (notes || []).forEach(function (n) {
        if (androidHighlight(n.id, n.startLocation, n.length, n.color)) count++;
    });
    return count;
}

/*
 * The current selection as {text, length}: text = the selected text, cut to maxChars characters when
 * maxChars > 0 (it is stored as the note's start location), length = the full selected length.
 */
function getHTMLOfSelection(maxChars) {
    var sel = window.getSelection ? window.getSelection() : null;
    if (!sel || sel.rangeCount === 0 || sel.isCollapsed) return { text: '', length: 0 };
    var text = window.ubNotes ? ubNotes.rangeText(sel.getRangeAt(0)) : sel.toString();
    return { text: maxChars > 0 ? text.substring(0, maxChars) : text, length: text.length };
}

/* The selected text for the clipboard, as {text}. */
function getTextForCopying() {
    var sel = window.getSelection ? window.getSelection() : null;
    return { text: sel ? sel.toString() : '' };
}

/*
 * Listens to page scrolling (installed once); when scrolling stops, reports the section on screen
 * through reportSection() of sections_index.js when that script is present.
 */
function pageScrollListener() {
    if (window.ubScrollListening) return;
    window.ubScrollListening = true;
    var timer = null;
    window.addEventListener('scroll', function () {
        clearTimeout(timer);
        timer = setTimeout(function () {
            if (typeof reportSection === 'function') reportSection();
        }, 250);
    }, false);
}
