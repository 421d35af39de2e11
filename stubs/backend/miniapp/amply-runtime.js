// Page side of the mini-app bridge for the sample package: every call posts one envelope
// {v, id, type, payload} through the native bridge (window.AmplyNative.postMessage), and the SDK
// pushes its messages (init, insetsChanged, back, pause, resume) into window.__amplyDispatch.
(function () {
  var counter = 0;
  var listeners = [];
  function post(type, payload) {
    if (!window.AmplyNative) return;
    window.AmplyNative.postMessage(JSON.stringify({ v: 1, id: "p" + counter++, type: type, payload: payload || {} }));
  }
  window.__amplyDispatch = function (message) {
    listeners.forEach(function (listener) { listener(message); });
  };
  window.amply = {
    onMessage: function (listener) { listeners.push(listener); },
    ready: function () { post("ready"); },
    track: function (event, props) { post("track", { event: event, props: props || {} }); },
    // properties: [{key, type: "string" | "boolean" | "integer" | "double" | "datetime", value}]
    setProperties: function (properties) { post("setProperties", { properties: properties }); },
    openDeepLink: function (url) { post("openDeepLink", { url: url }); },
    requestReview: function () { post("requestReview"); },
    statusBar: function (content, hidden) { post("statusBar", { content: content, hidden: hidden }); },
    resolve: function (result, reason) { post("resolve", reason ? { result: result, reason: reason } : { result: result }); },
    close: function () { post("requestClose"); }
  };
  post("bridgeInstalled");
})();
