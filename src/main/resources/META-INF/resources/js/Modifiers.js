// Tells the server when the alt, control or shift key goes down or up.
function bc_modifiers(el) {
  var last = '';
  var changed = function (e) {
    var now = [e.altKey, e.ctrlKey, e.shiftKey];
    if (String(now) !== last && el.$server) {
      last = String(now);
      el.$server.modifiersChanged(now[0], now[1], now[2]);
    }
  };
  document.addEventListener('keydown', changed, true);
  document.addEventListener('keyup', changed, true);
  window.addEventListener('blur', function () {
    changed({altKey: false, ctrlKey: false, shiftKey: false});
  });
}
