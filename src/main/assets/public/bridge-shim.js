// NativeBridge JS SDK: calls native services through the Capacitor plugin NativeBridge and hands
// native events to the handlers registered with on().
(function () {
  if (window.NativeBridge && window.NativeBridge._handleEvent) return;
  var plugin = function () { return window.Capacitor && window.Capacitor.Plugins.NativeBridge; };
  var handlers = {};
  var seq = 0;
  window.NativeBridge = {
    dispatch: function (method, params) {
      return plugin().dispatch({ id: 'js_' + (++seq), method: method, params: params || {} });
    },
    on: function (event, handler) {
      (handlers[event] = handlers[event] || []).push(handler);
      return plugin().registerEvent({ eventType: event });
    },
    off: function (event) {
      delete handlers[event];
      return plugin().unregisterEvent({ eventType: event });
    },
    _handleEvent: function (evt) {
      (handlers[evt.event] || []).forEach(function (h) { h(evt.data, evt); });
    }
  };
})();
