/*
 * an-js.js - reports played media of a record page to the app for its statistics:
 * android.audioIsPlayed(src) / android.videoIsPlayed(src) (JS interface "android", view/RecordView).
 */
document.addEventListener('play', function (e) {
    var el = e.target;
    if (!window.android || !el || !el.nodeName) return;
    var src = el.currentSrc || el.src || '';
    if (el.nodeName === 'AUDIO' && android.audioIsPlayed) android.audioIsPlayed(src);
    else if (el.nodeName === 'VIDEO' && android.videoIsPlayed) android.videoIsPlayed(src);
}, true);   // 'play' does not bubble: listen while capturing
