// Stand-in for the social site the app shows (https://portal.example), for runs and tests here:
// HTTPS and Socket.IO v4 on 127.0.0.1:443, answering from an in-memory state of users,
// notifications, follow requests and conversations. Acting as other users lives under /stub/.
'use strict';
const fs = require('fs'), https = require('https'), path = require('path'), crypto = require('crypto');
const { Server } = require('socket.io');

const SITE = 'https://portal.example';
const AVATAR = fs.readFileSync(path.join(__dirname, 'avatar.png'));
let state;

function reset() {
  state = { nextId: 1, users: new Map(), sessions: new Map(), notifications: [], requests: [], messages: [] };
}
reset();

function user(name) {
  if (!state.users.has(name)) {
    const id = state.nextId++;
    state.users.set(name, { id, name, avatar: `/upload/photos/avatar-${id}.jpg` });
  }
  return state.users.get(name);
}
const byId = id => [...state.users.values()].find(u => u.id === id);
const esc = s => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
const age = t => { const m = Math.floor((Date.now() - t) / 60000); return m < 1 ? 'az önce' : `${m} dk önce`; };

function session(req) {
  const m = /(?:^|;\s*)user_id=([^;]+)/.exec(req.headers.cookie || '');
  const id = m && state.sessions.get(m[1]);
  return id ? { token: m[1], user: byId(id) } : null;
}

const unseenNotifications = u => state.notifications.filter(n => n.to === u.id && !n.seen);
const pendingRequests = u => state.requests.filter(r => r.to === u.id && r.pending);
const unreadMessages = u => state.messages.filter(m => m.to === u.id && !m.read);

function notificationObject(n) {
  const from = byId(n.from);
  return { id: n.id, title: from.name, notification_text: n.text, url: n.url, icon: from.avatar };
}

function notificationsHtml(u) {
  return state.notifications.filter(n => n.to === u.id).reverse().map(n => {
    const from = byId(n.from);
    return `<li data-notification-id="${n.id}"><a href="${esc(n.url)}"><img alt="${esc(from.name)}" src="${from.avatar}">` +
      `<div class="notification-text">${esc(n.text)}</div><span class="ajax-time">${age(n.time)}</span></a></li>`;
  }).join('');
}

function requestsHtml(u) {
  return pendingRequests(u).reverse().map(r => {
    const from = byId(r.from);
    return `<div id="request-${r.id}" class="user_wrapper"><img alt="${esc(from.name)}" src="${from.avatar}">` +
      `<a href="/${encodeURIComponent(from.name)}">${esc(from.name)}</a></div>`;
  }).join('');
}

// One item per conversation, newest first; unread ones carry the new-message-alert badge.
function conversationsHtml(u) {
  const last = new Map();
  for (const m of state.messages) {
    if (m.to === u.id) last.set(m.from, m);
    else if (m.from === u.id) last.set(m.to, m);
  }
  return [...last.entries()].sort((a, b) => b[1].id - a[1].id).map(([otherId, m]) => {
    const other = byId(otherId);
    const unread = state.messages.filter(x => x.from === otherId && x.to === u.id && !x.read).length;
    return `<li id="messages-recipient-${other.id}"><a href="/messages/${encodeURIComponent(other.name)}">` +
      `<img alt="${esc(other.name)}" src="${other.avatar}"><div class="header-message">${m.from === u.id ? 'Siz: ' : ''}${esc(m.text)}</div>` +
      `<span class="ajax-time">${age(m.time)}</span>${unread ? `<span class="new-message-alert">${unread}</span>` : ''}</a></li>`;
  }).join('');
}

function page(s, title, body) {
  const unread = unreadMessages(s.user).length;
  return `<!DOCTYPE html><html lang="tr"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">` +
    `<title>${title} · LifeInvader</title></head><body>` +
    `<header><a href="${SITE}/">LifeInvader</a> <a href="${SITE}/messages">Mesajlar <span class="new-update-alert">${unread || ''}</span></a> ` +
    `<span>${esc(s.user.name)}</span></header><main>${body}</main>` +
    `<script src="/socket.io/socket.io.js"></script><script>` +
    `var socket = io({auth: ${JSON.stringify({ session_id: s.token, user_id: String(s.user.id) })}});` +
    `socket.on('new_message', function () { var list = document.getElementById('conversations'); if (!list) return;` +
    ` fetch('/requests.php?f=get_messages', {headers: {'X-Requested-With': 'XMLHttpRequest'}})` +
    `.then(function (r) { return r.json(); }).then(function (d) { list.innerHTML = d.html; }); });` +
    `</script></body></html>`;
}

function emit(to, event, payload) {
  io.to(`user:${to}`).emit(event, payload);
}

// Acting as other users: /stub/login, notification, follow, message, seen, read, reset, health.
function stubAction(action, q) {
  const to = () => user(q.get('to') || '');
  const from = () => user(q.get('from') || '');
  switch (action) {
    case 'login': {
      const token = crypto.randomBytes(16).toString('hex');
      const u = user(q.get('user') || '');
      state.sessions.set(token, u.id);
      return { cookie: `user_id=${token}`, user_id: u.id, token };
    }
    case 'notification': {
      const n = { id: state.nextId++, to: to().id, from: from().id, text: q.get('text') || '', url: q.get('url') || '/notifications', time: Date.now(), seen: false, popped: false };
      state.notifications.push(n);
      emit(n.to, 'new_notification', notificationObject(n));
      return { id: n.id };
    }
    case 'follow': {
      const r = { id: state.nextId++, to: to().id, from: from().id, pending: true };
      state.requests.push(r);
      emit(r.to, 'new_notification', { type: 'follow_request', id: r.id });
      return { id: r.id };
    }
    case 'message': {
      const m = { id: state.nextId++, to: to().id, from: from().id, text: q.get('text') || '', time: Date.now(), read: false, seen: false };
      state.messages.push(m);
      emit(m.to, 'new_message', { id: m.id, from: byId(m.from).name, text: m.text });
      return { id: m.id };
    }
    case 'seen': { // the user's web session opened its message drop-down: seen, still unread
      const u = user(q.get('user') || '');
      unreadMessages(u).forEach(m => { m.seen = true; });
      return { ok: true };
    }
    case 'read': {
      const u = user(q.get('user') || '');
      unseenNotifications(u).forEach(n => { n.seen = true; });
      pendingRequests(u).forEach(r => { r.pending = false; });
      unreadMessages(u).forEach(m => { m.read = true; });
      return { ok: true };
    }
    case 'reset':
      reset();
      return { ok: true };
    case 'health':
      return { ok: true, pid: process.pid };
  }
  return null;
}

function handle(req, res) {
  const url = new URL(SITE + req.url);
  const p = url.pathname;
  const send = (code, type, body, headers = {}) => { res.writeHead(code, { 'Content-Type': type, ...headers }); res.end(body); };
  const json = (obj, headers) => send(200, 'application/json', JSON.stringify(obj), headers);

  if (p.startsWith('/upload/photos/')) return send(200, 'image/png', AVATAR);
  if (p.startsWith('/stub/')) {
    const result = stubAction(p.slice(6), url.searchParams);
    if (!result) return send(404, 'application/json', '{"error":"unknown stand-in action"}');
    return json(result, result.cookie ? { 'Set-Cookie': `${result.cookie}; Path=/` } : {});
  }
  if (p === '/welcome') {
    return send(200, 'text/html; charset=utf-8', '<!DOCTYPE html><html lang="tr"><body><h1>LifeInvader</h1>' +
      '<form action="/stub/login"><input name="user" placeholder="Kullanıcı adı"><button>Giriş yap</button></form></body></html>');
  }
  const s = session(req);
  // Logged out: every page and request goes to the welcome page.
  if (!s) return send(302, 'text/plain', '', { Location: `${SITE}/welcome` });
  const u = s.user;

  if (p === '/requests.php') {
    switch (url.searchParams.get('f')) {
      case 'update_data': {
        const fresh = unseenNotifications(u).filter(n => !n.popped).pop();
        if (fresh) fresh.popped = true;
        return json({
          api_status: 200,
          notifications: unseenNotifications(u).length,
          messages: unreadMessages(u).filter(m => !m.seen).length,
          followRequests: pendingRequests(u).length,
          pop: fresh ? 200 : 0,
          ...(fresh ? notificationObject(fresh) : {}),
        });
      }
      case 'get_last_notification': {
        const last = state.notifications.filter(n => n.to === u.id).pop();
        return json(last ? notificationObject(last) : {});
      }
      case 'get_notifications': return json({ html: notificationsHtml(u) });
      case 'get_follow_requests': return json({ html: requestsHtml(u) });
      case 'get_messages': return json({ html: conversationsHtml(u) });
    }
    return send(400, 'application/json', '{"api_status":400}');
  }
  if (p === '/') return send(200, 'text/html; charset=utf-8', page(s, 'Ana Sayfa', `<ul id="notifications">${notificationsHtml(u)}</ul>`));
  if (/^\/+messages(\/|$)/.test(p)) {
    return send(200, 'text/html; charset=utf-8', page(s, 'Mesajlar', `<ul id="conversations">${conversationsHtml(u)}</ul>`));
  }
  send(404, 'text/html; charset=utf-8', page(s, 'Bulunamadı', '<p>Sayfa bulunamadı.</p>'));
}

const certs = path.join(__dirname, 'certs');
const server = https.createServer({
  cert: fs.readFileSync(path.join(certs, 'cert.pem')),
  key: fs.readFileSync(path.join(certs, 'key.pem')),
}, handle);

// Socket.IO answers /socket.io/* (and serves its client script) before handle() sees it.
const io = new Server(server);
io.use((socket, next) => {
  const userId = state.sessions.get((socket.handshake.auth || {}).session_id);
  if (!userId) return next(new Error('unauthorized'));
  socket.join(`user:${userId}`);
  next();
});

server.listen(+(process.env.PORT || 443), '127.0.0.1', () => console.log('stand-in site listening'));
for (const sig of ['SIGTERM', 'SIGINT']) process.on(sig, () => { io.close(); process.exit(0); });
