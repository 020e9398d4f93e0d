// A stand-in for the dashboard server: the player's server can't be had here, so this small program
// serves the calls that the player makes (../shared/PROJECT.md, "The server's contract") from what it
// holds in memory, plus a few admin endpoints for what the dashboard's user would do. Not the real server.
//
// Settings (environment): PORT (3000), HOST (127.0.0.1), MEDIA_DIR (./media: the files that can be
// assigned), APK_DIR (./apk: builds offered as updates, named <anything>-<versionCode>.apk),
// CODE_TTL (300: seconds a pairing code lives).
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 3000);
const HOST = process.env.HOST || '127.0.0.1';
const MEDIA_DIR = path.resolve(process.env.MEDIA_DIR || path.join(__dirname, 'media'));
const APK_DIR = path.resolve(process.env.APK_DIR || path.join(__dirname, 'apk'));
const CODE_TTL = Number(process.env.CODE_TTL || 300);

const codes = new Map();   // pairing code -> { deviceTempId, expiresAt }
const screens = new Map(); // screen id -> { id, deviceKey, name, orientation, deviceTempId, media, version, notice, blocked }
const received = { plays: [], heartbeats: [], reports: [] };

const byKey = (key) => [...screens.values()].find((s) => s.deviceKey === key);
const publicScreen = (s) => ({ id: s.id, name: s.name, deviceKey: s.deviceKey, orientation: s.orientation, status: 'online' });

function send(res, code, body, type = 'application/json') {
  res.writeHead(code, { 'Content-Type': type });
  res.end(typeof body === 'string' ? body : JSON.stringify(body));
}

function readJson(req) {
  return new Promise((resolve) => {
    let data = '';
    req.on('data', (c) => { data += c; });
    req.on('end', () => { try { resolve(data ? JSON.parse(data) : {}); } catch (_) { resolve(null); } });
  });
}

/** The file named inside dir, or null when the name leaves it or is no file. */
function fileIn(dir, name) {
  const file = path.resolve(dir, decodeURIComponent(name));
  if (!file.startsWith(dir + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) return null;
  return file;
}

function serveFile(res, file) {
  if (!file) return send(res, 404, { error: 'not found' });
  res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': fs.statSync(file).size });
  fs.createReadStream(file).pipe(res);
}

function playlist(s) {
  const videos = s.media.filter((m) => fileIn(MEDIA_DIR, m.file)).map((m) => ({
    id: m.id, url: '/media/' + encodeURIComponent(m.file), name: m.file, duration: m.duration,
    order: m.order, type: m.type, fileSize: fs.statSync(fileIn(MEDIA_DIR, m.file)).size,
  }));
  const body = { playlist_version: (s.blocked ? 'blocked-' : '') + s.version, orientation: s.orientation, videos };
  if (s.notice) body.notice = s.notice;
  return body;
}

function latestApk(versionCode) {
  if (!fs.existsSync(APK_DIR)) return null;
  return fs.readdirSync(APK_DIR)
    .map((f) => ({ file: f, vc: Number((/-(\d+)\.apk$/.exec(f) || [])[1]) }))
    .filter((a) => a.vc > versionCode)
    .sort((a, b) => b.vc - a.vc)[0] || null;
}

function emit(s, event, data) { io.to(s.id).emit(event, data); }

/** Changes what a screen plays, and tells it to sync. */
function changed(s) {
  s.version += 1;
  emit(s, 'playlist-update', { playlist_version: String(s.version) });
}

const routes = [
  // ── The player's calls ──
  ['POST', /^\/api\/screens\/pairing\/code$/, async (req, res) => {
    const body = await readJson(req);
    if (!body || !body.device_temp_id) return send(res, 400, { error: 'device_temp_id required' });
    for (const [c, v] of codes) if (v.deviceTempId === body.device_temp_id) codes.delete(c);
    const code = crypto.randomBytes(4).toString('hex').slice(0, 6).toUpperCase();
    codes.set(code, { deviceTempId: body.device_temp_id, expiresAt: Date.now() + CODE_TTL * 1000 });
    send(res, 200, { pairing_code: code, expires_in: CODE_TTL });
  }],
  ['GET', /^\/api\/screens\/pairing\/status\/([^/]+)$/, (req, res, [tempId]) => {
    const screen = [...screens.values()].find((s) => s.deviceTempId === tempId);
    if (screen) return send(res, 200, { status: 'paired', screen: publicScreen(screen) });
    const live = [...codes.values()].some((c) => c.deviceTempId === tempId && c.expiresAt > Date.now());
    send(res, 200, { status: live ? 'waiting' : 'expired' });
  }],
  ['GET', /^\/api\/screens\/device\/([^/]+)\/playlist$/, (req, res, [key]) => {
    const s = byKey(key);
    if (!s) return send(res, 404, { error: 'screen not found' });
    send(res, 200, playlist(s));
  }],
  ['POST', /^\/api\/screens\/heartbeat\/([^/]+)$/, (req, res, [key]) => {
    const s = byKey(key);
    if (!s) return send(res, 404, { error: 'screen not found' });
    received.heartbeats.push({ screenId: s.id, at: Date.now() });
    send(res, 200, { ok: true });
  }],
  ['POST', /^\/api\/screens\/device\/([^/]+)\/log-play$/, async (req, res, [key]) => {
    const s = byKey(key);
    if (!s) return send(res, 404, { error: 'screen not found' });
    const body = await readJson(req);
    if (!body || !body.mediaId || !s.media.some((m) => m.id === body.mediaId)) return send(res, 400, { error: 'unknown media' });
    received.plays.push({ screenId: s.id, mediaId: body.mediaId, playedAt: body.playedAt });
    send(res, 200, { ok: true });
  }],
  ['GET', /^\/api\/app\/latest$/, (req, res, _, query) => {
    if (!byKey(query.get('deviceKey'))) return send(res, 404, { error: 'screen not found' });
    const apk = latestApk(Number(query.get('versionCode') || 0));
    if (!apk) return send(res, 200, { update: false });
    const sha256 = crypto.createHash('sha256').update(fs.readFileSync(path.join(APK_DIR, apk.file))).digest('hex');
    send(res, 200, { update: true, versionCode: apk.vc, url: '/apk/' + encodeURIComponent(apk.file), sha256 });
  }],
  ['POST', /^\/api\/app\/report$/, async (req, res) => {
    const body = await readJson(req);
    if (!body) return send(res, 400, { error: 'bad json' });
    received.reports.push({ ...body, at: Date.now() });
    send(res, 200, { ok: true });
  }],
  ['GET', /^\/media\/([^/]+)$/, (req, res, [name]) => serveFile(res, fileIn(MEDIA_DIR, name))],
  ['GET', /^\/apk\/([^/]+)$/, (req, res, [name]) => serveFile(res, fileIn(APK_DIR, name))],
  // The page the QR code opens: the dashboard's user adds the screen (name and orientation as query parameters).
  ['GET', /^\/pair$/, (req, res, _, query) => {
    const code = (query.get('code') || '').toUpperCase();
    const pending = codes.get(code);
    if (!pending || pending.expiresAt <= Date.now()) return send(res, 404, '<p>Unknown or expired code</p>', 'text/html');
    codes.delete(code);
    const s = {
      id: crypto.randomUUID(), deviceKey: crypto.randomBytes(16).toString('hex'), deviceTempId: pending.deviceTempId,
      name: query.get('name') || 'Screen ' + code, orientation: query.get('orientation') || 'landscape',
      media: [], version: 1, notice: null, blocked: false,
    };
    screens.set(s.id, s);
    send(res, 200, `<p>Screen added: ${s.name} (${s.id})</p>`, 'text/html');
  }],
  // ── The dashboard user's other actions ──
  ['GET', /^\/admin\/state$/, (req, res) => send(res, 200, { screens: [...screens.values()], ...received })],
  ['POST', /^\/admin\/screens\/([^/]+)\/media$/, async (req, res, [id]) => {
    const s = screens.get(id);
    const body = await readJson(req);
    if (!s) return send(res, 404, { error: 'screen not found' });
    if (!body || !Array.isArray(body.media) || body.media.some((m) => !fileIn(MEDIA_DIR, String(m.file)))) {
      return send(res, 400, { error: 'media: [{file, type, duration, order}] of files in the media folder' });
    }
    s.media = body.media.map((m, i) => ({
      id: crypto.createHash('sha1').update(m.file).digest('hex').slice(0, 12), file: m.file,
      type: m.type === 'image' ? 'image' : 'video', duration: Number(m.duration || 10), order: Number(m.order ?? i),
    }));
    changed(s);
    send(res, 200, playlist(s));
  }],
  ['POST', /^\/admin\/screens\/([^/]+)\/notice$/, async (req, res, [id]) => {
    const s = screens.get(id);
    const body = await readJson(req);
    if (!s) return send(res, 404, { error: 'screen not found' });
    s.notice = body && body.title ? { title: body.title, text: body.text || '' } : null;
    changed(s);
    send(res, 200, { notice: s.notice });
  }],
  ['POST', /^\/admin\/screens\/([^/]+)\/block$/, (req, res, [id]) => {
    const s = screens.get(id);
    if (!s) return send(res, 404, { error: 'screen not found' });
    s.blocked = true;
    changed(s);
    send(res, 200, { blocked: true });
  }],
  ['DELETE', /^\/admin\/screens\/([^/]+)$/, (req, res, [id]) => {
    if (!screens.delete(id)) return send(res, 404, { error: 'screen not found' });
    send(res, 200, { removed: id });
  }],
  ['POST', /^\/admin\/screens\/([^/]+)\/(reboot|screen-config|app-update)$/, async (req, res, [id, event]) => {
    const s = screens.get(id);
    const body = await readJson(req);
    if (!s) return send(res, 404, { error: 'screen not found' });
    if (event === 'screen-config') {
      if (!body || !body.orientation) return send(res, 400, { error: 'orientation required' });
      s.orientation = body.orientation;
      emit(s, event, { orientation: body.orientation });
    } else {
      emit(s, event);
    }
    send(res, 200, { sent: event });
  }],
];

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  for (const [method, pattern, handle] of routes) {
    const m = req.method === method && pattern.exec(url.pathname);
    if (m) return Promise.resolve(handle(req, res, m.slice(1), url.searchParams)).catch((e) => send(res, 500, { error: e.message }));
  }
  send(res, 404, { error: 'not found' });
});

const io = new Server(server);
io.on('connection', (socket) => {
  const { screenId, deviceKey } = socket.handshake.query;
  const s = screens.get(screenId);
  if (!s || s.deviceKey !== deviceKey) return socket.disconnect(true);
  socket.join(s.id);
});

server.listen(PORT, HOST, () => console.log(`Dashboard stand-in on http://${HOST}:${PORT}`));
