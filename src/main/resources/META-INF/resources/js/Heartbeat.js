// User activity heartbeat: the server adds one to bc_heartbeat_count each period; the first user
// activity after that calls heartbeat() on the server and starts the count again.
var bc_heartbeat_count = 0;

function bc_heartbeat(el) {
  var active = function () {
    if (bc_heartbeat_count > 0 && el.$server) {
      bc_heartbeat_count = 0;
      el.$server.heartbeat();
    }
  };
  ['mousedown', 'keydown', 'wheel', 'touchstart'].forEach(function (type) {
    document.addEventListener(type, active, true);
  });
}
