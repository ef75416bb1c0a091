/* Tells the app whether this page has a menu (its nav element), so that the ☰ button shows only then. */
(function () {
    if (window.DuhLoja) window.DuhLoja.temMenu(document.querySelector('nav') !== null);
})();
