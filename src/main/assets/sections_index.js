/*
 * sections_index.js - sections index support for record pages. Sections start at anchors with
 * id "page<N>"; reportSection() tells the app which one is at the top of the screen through
 * alert('{"sectionindex":"<N>"}') (utility/RecordWebChromeClient), once per change.
 * Called by pageScrollListener() of notes.js when scrolling stops.
 */
var ubLastSection = null;

/* N of the first section anchor in the top third of the screen, or null when none is there. */
function currentSection() {
    var anchors = document.querySelectorAll('[id^="page"]'), limit = window.innerHeight / 3;
    for (var i = 0; i < anchors.length; i++) {
        var m = /^page(\d+)$/.exec(anchors[i].id);
        if (!m) continue;
        var top = anchors[i].getBoundingClientRect().top;
        if (top >= 0 && top <= limit) return m[1];
    }
    return null;
}

function reportSection() {
    var n = currentSection();
    if (n === null || n === ubLastSection) return;
    ubLastSection = n;
    alert(JSON.stringify({ sectionindex: n }));
}
