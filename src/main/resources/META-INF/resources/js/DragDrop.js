// Drop targets: bc_drop.H is the half ("L" or "R") of the last target dragged over.
var bc_drop = {
  H: 'L',
  initTarget: function (el) {
    if (!el) {
      return false;
    }
    if (!el.bc_drop) {
      el.bc_drop = true;
      el.addEventListener('dragover', function (e) {
        var box = el.getBoundingClientRect();
        bc_drop.H = e.clientX < box.left + box.width / 2 ? 'L' : 'R';
      });
    }
    return null;
  }
};
