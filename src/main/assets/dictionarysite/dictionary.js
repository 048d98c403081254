// Script of the dictionary overlay's pages (DictionaryPages.kt links it into every page).
// The article's speech links call Android.speech(text, type) themselves (type "1": the
// dictionary's first language, "2": its second); a link's line is highlighted while it is read,
// and DictionaryService calls removeHighlights() when the speech ends or the page is touched.
function removeHighlights() {
    var marked = document.querySelectorAll(".highlight");
    for (var i = 0; i < marked.length; i++) {
        marked[i].classList.remove("highlight");
    }
}

document.addEventListener("click", function (event) {
    var link = event.target.closest ? event.target.closest("a.speak") : null;
    if (link === null || link.parentNode === null) {
        return;
    }
    removeHighlights();
    link.parentNode.classList.add("highlight");
});
