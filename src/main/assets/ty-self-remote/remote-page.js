/*
 * 远程桌面页（remote.html / yd-self-remote.html 共用）。
 *
 * App 先加载引导页，把会话写进 Web 存储后 location.replace 到本页：
 *   - URL 参数：device（设备 id）、st（信令令牌）、codec、preview=1（屏幕墙预览）
 *   - localStorage：token、userId
 *   - sessionStorage：tyself_remote_return_url（关闭时跳转的地址）、
 *     quickdesk_remote_handoff__<st>（接入参数 JSON）、tyself_remote_session__<device>（会话 JSON）、
 *     quickdesk_screen_wall_video_config（屏幕墙预览配置 JSON，含 clientResolution）
 *
 * 本页连接信令地址 signal_ws_url，连上后发送 auth_frame（存有 clientResolution 时随后发送分辨率），并显示连接状态。
 * 屏幕墙经 window.remoteDesktopApp.setClientResolution / screenWallAction 下发分辨率与快捷操作，未连接时返回 false。
 * App 关闭或销毁页面时调用 window.remoteDesktopApp._disconnect()；
 * 页面内“关闭”先断开，再跳转到返回地址，由 App 拦截后退出远程桌面。
 */
(function () {
  'use strict';

  var params = new URLSearchParams(location.search);
  var deviceId = params.get('device') || '';
  var signalToken = params.get('st') || '';
  var preview = params.get('preview') === '1';

  function readJson(storage, key) {
    try {
      var raw = storage.getItem(key);
      return raw ? JSON.parse(raw) : null;
    } catch (e) {
      return null;
    }
  }

  var handoff = signalToken ? readJson(sessionStorage, 'quickdesk_remote_handoff__' + signalToken) : null;
  var session = deviceId ? readJson(sessionStorage, 'tyself_remote_session__' + deviceId) : null;
  var returnUrl = sessionStorage.getItem('tyself_remote_return_url') || '';
  var token = localStorage.getItem('token') || '';
  var userId = localStorage.getItem('userId') || '';

  var statusEl = document.getElementById('status');
  var detailEl = document.getElementById('detail');
  var closeEl = document.getElementById('close');

  var app = {
    status: 'idle',
    errorCode: '',
    errorMsg: '',
    hasVideo: false,
    deviceId: deviceId,
    instanceId: (handoff && handoff.instance_id) || (session && session.instance_id) || null,
    socket: null,
    closedByUser: false
  };

  function setState(status, text, errorMsg) {
    app.status = status;
    app.errorMsg = errorMsg || '';
    if (statusEl) statusEl.textContent = text;
    if (detailEl) detailEl.textContent = errorMsg || '';
  }

  app._disconnect = function () {
    app.closedByUser = true;
    var ws = app.socket;
    app.socket = null;
    if (ws) {
      try { ws.close(); } catch (e) { /* 已关闭 */ }
    }
    setState('disconnected', '已断开连接');
  };

  app.close = function () {
    app._disconnect();
    if (returnUrl) location.href = returnUrl;
  };

  // 经信令连接向远程电脑发送一帧 JSON；未连接或发送失败时返回 false。
  function sendFrame(frame) {
    var ws = app.socket;
    if (!ws || ws.readyState !== WebSocket.OPEN) return false;
    try {
      ws.send(JSON.stringify(frame));
      return true;
    } catch (e) {
      return false;
    }
  }

  // resolution：{widthPixels, heightPixels, xDpi, yDpi}
  app.setClientResolution = function (resolution) {
    return sendFrame({ type: 'client_resolution', resolution: resolution });
  };

  // actionId：clipboard（payload 为文字）、openUrl（payload 为网址）或其他快捷操作 id
  app.screenWallAction = function (actionId, payload) {
    return sendFrame({ type: 'screen_wall_action', action: actionId, payload: payload });
  };

  window.remoteDesktopApp = app;

  if (closeEl) {
    if (preview) {
      closeEl.style.display = 'none';
    } else {
      closeEl.addEventListener('click', app.close);
    }
  }

  function connect() {
    if (!handoff || !token || !userId) {
      setState('error', '远程会话信息缺失', '请返回后重新进入');
      return;
    }
    var url = handoff.signal_ws_url || '';
    if (!url) {
      setState('error', '连接参数不完整', '缺少信令地址');
      return;
    }
    setState('connecting', '连接中...');
    var ws;
    try {
      ws = new WebSocket(url);
    } catch (e) {
      setState('error', '连接失败', String(e && e.message || e));
      return;
    }
    app.socket = ws;
    ws.onopen = function () {
      try {
        ws.send(JSON.stringify(handoff.auth_frame || {}));
      } catch (e) { /* 发送失败时由 onclose 更新状态 */ }
      setState('connected', '已连接');
      var config = readJson(sessionStorage, 'quickdesk_screen_wall_video_config');
      if (config && config.clientResolution) app.setClientResolution(config.clientResolution);
    };
    ws.onerror = function () {
      if (!app.closedByUser) setState('error', '连接失败', '请检查网络后重试');
    };
    ws.onclose = function (event) {
      if (app.socket === ws) app.socket = null;
      if (app.closedByUser) return;
      if (app.status !== 'error') {
        app.errorCode = event && event.code ? String(event.code) : '';
        setState('disconnected', '连接已断开', event && event.reason ? event.reason : '');
      }
    };
  }

  connect();
})();
