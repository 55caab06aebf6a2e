// Media-session bridge between the page and the app's native MediaBridge interface.
// Injected at every page start and finish; it installs once per page.
(function () {
  if (window.__evderaMediaBridge) return;
  window.__evderaMediaBridge = true;

  var handlers = {};
  var session = navigator.mediaSession;
  if (session && session.setActionHandler) {
    var setActionHandler = session.setActionHandler.bind(session);
    session.setActionHandler = function (action, handler) {
      handlers[action] = handler;
      try { setActionHandler(action, handler); } catch (e) {}
    };
  }

  function bridge() { return window.MediaBridge || window.Android || null; }
  function audio() { return document.querySelector('audio'); }
  function number(value) { return isFinite(value) ? value : 0; }

  var lastMetadata = null;
  var lastPosition = -1;
  var lastPlaying = null;

  function report() {
    var native = bridge();
    if (!native) return;
    var a = audio();
    var playing = !!(a && !a.paused && !a.ended);
    var m = session && session.metadata;
    if (m && m.title) {
      var art = m.artwork && m.artwork.length ? m.artwork[m.artwork.length - 1].src : '';
      var key = [m.title, m.artist, m.album, art, playing].join('\u0001');
      if (key !== lastMetadata) {
        lastMetadata = key;
        native.updateMetadata(m.title || '', m.artist || '', m.album || '', art || '', playing);
      }
    }
    if (a) {
      var position = number(a.currentTime);
      // The position is reported when the play state changes or it has moved a second or more.
      if (playing !== lastPlaying || Math.abs(position - lastPosition) >= 1) {
        lastPlaying = playing;
        lastPosition = position;
        native.updatePlaybackInfo(position, number(a.duration), playing);
      }
    }
  }

  ['play', 'pause', 'ended', 'seeked', 'timeupdate', 'loadedmetadata'].forEach(function (type) {
    document.addEventListener(type, report, true);
  });
  setInterval(report, 1000);

  window.__triggerMediaAction = function (action) {
    var handler = handlers[action];
    if (handler) { handler({ action: action }); return; }
    var a = audio();
    if (!a) return;
    if (action === 'play') a.play();
    else if (action === 'pause') a.pause();
  };

  window.__triggerMediaSeek = function (seconds) {
    var handler = handlers.seekto;
    if (handler) { handler({ action: 'seekto', seekTime: seconds }); return; }
    var a = audio();
    if (a && isFinite(seconds)) a.currentTime = seconds;
  };
})();
