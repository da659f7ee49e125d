// Run by OverlayService after every page load. When an editable field takes focus it tells the
// app, which makes the overlay window focusable and asks for the keyboard.
(function () {
  if (window.__pnsInputHook) return;   // already added on this page
  window.__pnsInputHook = true;
  document.addEventListener('focusin', function (e) {
    var t = e.target;
    if (t && (t.tagName === 'INPUT' || t.tagName === 'TEXTAREA' || t.isContentEditable) && window.PnsOverlay)
      window.PnsOverlay.onInputFocus();
  }, true);
})();
