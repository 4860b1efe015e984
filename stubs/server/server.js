// Stand-in for the taxi company's socket.io push server, which can't be had here. It answers the
// app's login and location updates and hands on the pushes posted to it over HTTP, computing every
// answer from what it receives; answers and pushes go out as JSON strings, as the app parses them.
// Users: their keys on the command line or in SYMEZA_KEYS (comma separated). Port: PORT, default 3000.
'use strict';
const http = require('http');
const { Server } = require('socket.io');

const keys = new Set(process.argv.slice(2).concat((process.env.SYMEZA_KEYS || '').split(',')).filter(Boolean));
const port = Number(process.env.PORT || 3000);

function answer(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body) + '\n');
}

// POST /push?key=KEY with a JSON array of notices: one event to the sockets logged in with that key
const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (req.method !== 'POST' || url.pathname !== '/push') return answer(res, 404, { error: 'not found' });
  const key = url.searchParams.get('key');
  if (!keys.has(key)) return answer(res, 404, { error: 'unknown key' });
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let notices = null;
    try { notices = JSON.parse(body); } catch (e) { /* answered below */ }
    if (!Array.isArray(notices)) return answer(res, 400, { error: 'body is not a JSON array' });
    const room = io.sockets.adapter.rooms.get(key);
    io.to(key).emit('push', JSON.stringify(notices));
    answer(res, 200, { delivered: room ? room.size : 0 });
  });
});

const io = new Server(server);
io.on('connection', (socket) => {
  socket.on('login', (data) => {
    const ok = keys.has(data && data.key);
    if (ok) {
      socket.data.key = data.key;
      socket.join(data.key);
    }
    socket.emit('loginCallBack', JSON.stringify({ msg: ok ? 'global.success' : 'global.key.invalid' }));
  });
  socket.on('UUL', () => {
    socket.emit('UUL_CB', JSON.stringify({ msg: socket.data.key ? '1' : 'mobileapp.user.unlogon' }));
  });
});

server.listen(port, '127.0.0.1', () => console.log('push server listening on 127.0.0.1:' + port));
