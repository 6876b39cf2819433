/* Script loaded with the product / article HTML. Opens nothing by itself; it only makes wide
   tables scroll horizontally instead of stretching the page. */
document.addEventListener("DOMContentLoaded", function () {
    var tables = document.getElementsByTagName("table");
    for (var i = 0; i < tables.length; i++) {
        tables[i].style.display = "block";
        tables[i].style.overflowX = "auto";
    }
});
