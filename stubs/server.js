// NexCall server stand-in: a small replacement, for local runs and tests only, for the servers the
// app calls and that can't be had here -- its own backend (/api/v1/..., /ws/calls/...), VeltaNix
// (CRM contacts, QR login, enterprise scripts, enterprise AI sessions) and the sign-in service
// (/api/login, /api/session). One app answers on all ports and host names. Data lives in memory.
// Sign-in, AI replies, summaries and speech are plain stand-ins computed from each request.
// See ../shared/backend-protocol.md for the calls; start.sh / stop.sh start and stop it.
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const https = require('https');
const path = require('path');
const { PassThrough } = require('stream');
const { WebSocketServer } = require('ws');

const env = process.env;
const config = {
  bind: env.NEXCALL_STUB_BIND || '127.0.0.1',
  port: Number(env.NEXCALL_STUB_PORT || 8000),
  httpPort: Number(env.NEXCALL_STUB_HTTP_PORT || 80),
  httpsPort: Number(env.NEXCALL_STUB_HTTPS_PORT || 443),
  certFile: env.NEXCALL_STUB_CERT || path.join(__dirname, '.run', 'server.crt'),
  keyFile: env.NEXCALL_STUB_KEY || path.join(__dirname, '.run', 'server.key'),
  stepMs: Number(env.NEXCALL_STUB_STEP_MS || 500),
  turns: Number(env.NEXCALL_STUB_TURNS || 2),
  ttsSampleRate: Number(env.NEXCALL_STUB_TTS_RATE || 16000),
  ttsOff: env.NEXCALL_STUB_TTS_OFF === '1',
  account: {
    tenantCode: env.NEXCALL_STUB_TENANT || 'demo',
    loginName: env.NEXCALL_STUB_USER || 'demo',
    password: env.NEXCALL_STUB_PASSWORD || 'demo123',
    customerName: env.NEXCALL_STUB_CUSTOMER_NAME || '演示企业',
    contactName: env.NEXCALL_STUB_CONTACT_NAME || '演示用户',
    contactPhone: env.NEXCALL_STUB_CONTACT_PHONE || '13800138000',
  },
  // Enterprise scripts: a JSON file [{scenarioId, name, scriptVersionId, updatedAt, publishStatus, opening}] or these.
  scripts: env.NEXCALL_STUB_SCRIPTS ? JSON.parse(fs.readFileSync(env.NEXCALL_STUB_SCRIPTS, 'utf8')) : [
    { scenarioId: 'visit-booking', name: '上门预约', scriptVersionId: 'v1', updatedAt: '2025-04-18T02:00:00Z', publishStatus: 'personal',
      opening: '您好，{contact}，我是{company}的客服，想和您确认上门服务的时间。' },
    { scenarioId: 'payment-reminder', name: '账款提醒', scriptVersionId: 'v3', updatedAt: '2025-05-06T09:30:00Z', publishStatus: 'enterprise',
      opening: '您好，{contact}，这里是{company}，提醒您本月账款即将到期。' },
    { scenarioId: 'satisfaction-survey', name: '满意度回访', scriptVersionId: 'v2', updatedAt: '2025-03-01T08:15:00Z', publishStatus: 'enterprise',
      opening: '您好，{contact}，我是{company}的回访助理，耽误您一分钟做个服务回访。' },
  ],
};
config.account.accountId = `acc-${config.account.tenantCode}-${config.account.loginName}`;
config.account.customerId = `cus-${config.account.tenantCode}`;

// ---- state, in memory ----
const tokens = new Set();
const templates = new Map();
const records = new Map();
const preferences = {};
const crmContacts = new Map();
const qrCodes = new Map();
const sessions = new Map();
const appCalls = new Map();

const VENDOR_TAKEOVER = { agora_conversational_ai: true, ronglian_sip: true, aliyun_voice: false, tencent_cloud_voice: false, iflytek_outbound: false };
const FINAL = new Set(['ended', 'summarized', 'failed']);

// ---- replies, summaries, speech: computed from the request ----
const clip = (text, n = 30) => { const t = String(text || '').trim(); return t.length > n ? `${t.slice(0, n)}…` : t; };
const topicOf = (task) => clip(String(task || '').trim().replace(/[。.!！?？\s]+$/, ''), 40) || '这件事';
const AGREE = /好|可以|行|没问题|嗯|对|同意/;
const intentOf = (utterance) => {
  const text = String(utterance || '').replace(/[你您]好/g, '');
  if (/再见|拜拜|先这样/.test(text)) return 'bye';
  if (/不行|不可以|不方便|没空|不用|不需要|没时间|太忙/.test(text)) return 'refuse';
  if (/[?？吗]|什么|怎么|哪|几点|多少|谁/.test(text)) return 'ask';
  if (AGREE.test(text)) return 'agree';
  return 'other';
};
const speakerOf = (turn) => turn.speaker || turn.role || '';

function computeReply(task, utterance, history) {
  const u = String(utterance || '').trim();
  const topic = topicOf(task);
  const intent = intentOf(u);
  const reply = {
    bye: '好的，感谢您的时间，再见。',
    refuse: `明白。那我先把「${topic}」记下来，请机主稍后再和您约时间，可以吗？`,
    ask: `您问到「${clip(u, 12)}」：这次来电就是为了${topic}，具体细节我会转告机主，稍后再回复您。`,
    agree: `太好了，谢谢您。关于${topic}，我会把您的答复转告机主。`,
    other: `收到，您说的是「${clip(u)}」。我再确认一下：${topic}，这样可以吗？`,
  }[intent];
  return (history || []).length >= 8 && intent !== 'bye' ? `${reply}今天先聊到这里，谢谢您。` : reply;
}

function computeSummary(task, history) {
  const turns = (history || []).filter((t) => String(t.text || '').trim());
  const others = turns.filter((t) => speakerOf(t) === 'other');
  const ais = turns.filter((t) => speakerOf(t) === 'ai');
  const owners = turns.filter((t) => speakerOf(t) === 'owner');
  if (others.length === 0) return `任务：${topicOf(task)}。对方没有答复，需要机主跟进。`;
  const intents = others.map((t) => intentOf(t.text));
  const outcome = intents.includes('refuse') ? '对方暂不方便，需要再约时间。'
    : others.some((t) => AGREE.test(String(t.text).replace(/[你您]好/g, ''))) ? '对方已同意。' : '对方未明确表态，需要机主跟进。';
  const ownerPart = owners.length ? `机主插话 ${owners.length} 次（最后一次：「${clip(owners[owners.length - 1].text)}」）。` : '';
  return `任务：${topicOf(task)}。共 ${turns.length} 句对话（对方 ${others.length} 句，AI ${ais.length} 句）。${ownerPart}`
    + `对方最后说：「${clip(others[others.length - 1].text)}」。结论：${outcome}`;
}

// PCM16 mono: one short tone per character (pitch from the code point), length ~ text / speech rate.
function synthesize(text, speechRate) {
  const rate = config.ttsSampleRate;
  const speed = Number(speechRate) > 0 ? Number(speechRate) : 1;
  const perChar = Math.max(1, Math.round((rate * 0.16) / speed));
  const chars = Array.from(text);
  const pcm = Buffer.alloc(chars.length * perChar * 2);
  chars.forEach((ch, i) => {
    const silent = /[\s，。,.!！?？；;、]/.test(ch);
    const freq = 180 + (ch.codePointAt(0) % 40) * 10;
    for (let s = 0; s < perChar; s++) {
      const fade = Math.min(1, s / 80, (perChar - s) / 80);
      const v = silent ? 0 : Math.round(Math.sin((2 * Math.PI * freq * s) / rate) * 8000 * fade);
      pcm.writeInt16LE(v, (i * perChar + s) * 2);
    }
  });
  return pcm;
}

// ---- call sessions of the own backend ----
const lineSeconds = (text) => 1 + Math.ceil(String(text).length / 5);
const contactJson = (c) => ({ id: c.id, name: c.name, phone: c.phone, role: c.role || '', note: c.note || '', source: c.source || 'local' });
// Each frame is a session JSON; the same object also carries the {type, payload} envelope form.
const sessionFrame = (s) => JSON.stringify({ ...sessionJson(s), type: 'session', payload: sessionJson(s) });

function sessionJson(s) {
  return {
    id: s.id, status: s.status, contact: contactJson(s.contact), task: s.task, vendor: s.vendor,
    normalized_number: s.normalizedNumber, elapsed_seconds: s.elapsed, can_takeover: s.canTakeover,
    summary: s.summary, transcripts: s.transcripts,
  };
}

function addLine(s, speaker, text) {
  if (s.status !== 'dialing') s.elapsed += lineSeconds(text);
  s.transcripts.push({ id: `${s.id}-${s.transcripts.length}`, seq: s.transcripts.length, speaker, text, elapsed_seconds: s.elapsed });
}

function publish(s) {
  const frame = sessionFrame(s);
  for (const socket of s.sockets) socket.send(frame);
  if (FINAL.has(s.status)) {
    for (const socket of s.sockets) socket.close(1000, s.status);
    s.sockets.clear();
  }
}

function finish(s) {
  clearTimeout(s.timer);
  s.status = 'summarized';
  s.canTakeover = false;
  addLine(s, 'system', '通话已结束');
  s.summary = computeSummary(s.task, s.transcripts);
}

// The call's script: each step changes the session and is pushed; built from the task and contact.
function otherLine(s, turn) {
  if (turn === config.turns - 1) return '好的，没问题，就这样，再见。';
  return turn === 0 ? `是说${clip(topicOf(s.task), 12)}吗？具体怎么安排？` : '可以，这个我知道了。';
}

function step(s) {
  if (FINAL.has(s.status) || s.status === 'human_takeover') return;
  if (s.status === 'dialing') {
    s.status = 'answered';
    addLine(s, 'other', `喂，你好，我是${s.contact.name}。`);
  } else if (s.status === 'answered') {
    s.status = 'in_progress';
    const disclosure = s.openingDisclosure ? '我是机主的 AI 助理，这通电话由 AI 代拨。' : '';
    addLine(s, 'ai', `${s.contact.name}您好，${disclosure}我打电话是想跟您说：${topicOf(s.task)}。`);
  } else if (s.turn < config.turns) {
    const utterance = otherLine(s, s.turn);
    addLine(s, 'other', utterance);
    addLine(s, 'ai', computeReply(s.task, utterance, s.transcripts));
    s.turn += 1;
  } else {
    finish(s);
  }
  publish(s);
  if (!FINAL.has(s.status)) s.timer = setTimeout(() => step(s), config.stepMs);
}

// ---- HTTP plumbing ----
class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };
const isBlank = (v) => typeof v !== 'string' || v.trim() === '';

function send(res, status, body, headers = {}) {
  if (body === undefined) { res.writeHead(status, headers); res.end(); return; }
  const text = Buffer.isBuffer(body) ? body : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': Buffer.isBuffer(body) ? 'application/octet-stream' : 'application/json; charset=utf-8', ...headers });
  res.end(text);
}

function readBody(stream) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    stream.on('data', (c) => { size += c.length; if (size > 1 << 20) reject(new HttpError(413, '请求体过大')); else chunks.push(c); });
    stream.on('end', () => {
      const raw = Buffer.concat(chunks).toString('utf8').trim();
      if (!raw) return resolve({});
      try { resolve(JSON.parse(raw)); } catch { reject(new HttpError(400, '请求体不是有效的 JSON')); }
    });
    stream.on('error', reject);
  });
}

const bearerOf = (req) => (/^Bearer\s+(.+)$/i.exec(req.headers.authorization || '') || [])[1];
const sleep = (ms) => new Promise((r) => setTimeout(r, ms));

// ---- routes ----
const routes = [];
const route = (method, pattern, handler) => routes.push({ method, pattern, handler });
const object = (body, what) => { if (!body || typeof body !== 'object' || Array.isArray(body)) fail(400, `${what}必须是 JSON 对象`); return body; };

function templateJson(id, body) {
  if (isBlank(body.title) || isBlank(body.content)) fail(422, '模板标题和内容不能为空');
  const item = { id, title: body.title.trim(), content: body.content, updated_at: new Date().toISOString() };
  templates.set(id, item);
  return item;
}

route('GET', /^\/api\/v1\/templates$/, () => [200, [...templates.values()]]);
route('POST', /^\/api\/v1\/templates$/, ({ body }) => [201, templateJson(`tpl-${crypto.randomUUID().slice(0, 8)}`, body)]);
route('PUT', /^\/api\/v1\/templates\/([^/]+)$/, ({ body }, id) => [200, templateJson(id, body)]);
route('DELETE', /^\/api\/v1\/templates\/([^/]+)$/, ({ body }, id) => (templates.delete(id) ? [204] : fail(404, '模板不存在')));

route('GET', /^\/api\/v1\/records$/, () => [200, [...records.values()].reverse()]);
route('POST', /^\/api\/v1\/records$/, ({ body }) => {
  if (isBlank(body.phone) && isBlank(body.contact_name)) fail(422, '记录缺少联系人');
  const id = isBlank(body.id) ? `record-${crypto.randomUUID()}` : body.id;
  const lines = Array.isArray(body.transcripts) ? body.transcripts : [];
  const duration = Number(body.duration_seconds) || 0;
  const session = sessions.get(body.session_id);
  const record = {
    id, session_id: body.session_id || '', contact_name: body.contact_name || '', phone: body.phone || '',
    summary: body.summary || '', duration_seconds: duration, tags: Array.isArray(body.tags) ? body.tags : [],
    transcripts: lines.map((line, i) => {
      const seq = Number.isInteger(line.seq) ? line.seq : i;
      const known = session && session.transcripts[seq];
      const elapsed = line.elapsed_seconds || (known ? known.elapsed_seconds : Math.round((duration * (i + 1)) / lines.length));
      return { id: `${id}-${seq}`, seq, speaker: line.speaker || 'system', text: line.text || '', elapsed_seconds: elapsed };
    }),
  };
  records.delete(id);
  records.set(id, record);
  return [201, record];
});

route('GET', /^\/api\/v1\/preferences$/, () => [200, preferences]);
route('PUT', /^\/api\/v1\/preferences$/, ({ body }) => [200, Object.assign(preferences, object(body, '偏好'))]);

route('POST', /^\/api\/v1\/calls\/outbound$/, ({ body }) => {
  const contact = object(body.contact, '联系人');
  const digits = String(contact.phone || '').replace(/\D/g, '');
  const normalized = /^861\d{10}$/.test(digits) ? digits.slice(2) : digits;
  if (normalized.length < 3) fail(422, '联系人号码无效');
  if (isBlank(body.task)) fail(422, '通话任务不能为空');
  const vendor = body.vendor || 'agora_conversational_ai';
  if (!(vendor in VENDOR_TAKEOVER)) fail(422, `不支持的线路：${vendor}`);
  const selection = body.script_selection || {};
  const s = {
    id: `call-${crypto.randomUUID()}`, status: 'dialing', task: body.task.trim(), vendor, normalizedNumber: normalized,
    contact: { ...contact, id: contact.id || '', name: contact.name || normalized },
    openingDisclosure: body.opening_disclosure !== false, elapsed: 0, summary: null, transcripts: [], turn: 0,
    canTakeover: body.owner_takeover_enabled !== false && VENDOR_TAKEOVER[vendor], sockets: new Set(),
  };
  const script = selection.type === 'custom' && !isBlank(selection.title) ? `（话术：${selection.title}）` : '';
  addLine(s, 'system', `正在呼叫 ${s.contact.name}（${normalized}）${script}`);
  sessions.set(s.id, s);
  s.timer = setTimeout(() => step(s), config.stepMs);
  return [200, sessionJson(s)];
});

const liveSession = (id) => {
  const s = sessions.get(id) || fail(404, '通话不存在');
  if (FINAL.has(s.status)) fail(409, '通话已结束');
  return s;
};
route('POST', /^\/api\/v1\/calls\/([^/]+)\/takeover$/, ({ body }, id) => {
  const s = liveSession(id);
  if (s.status !== 'human_takeover') {
    if (!s.canTakeover) fail(409, '该通话不支持本人接管');
    clearTimeout(s.timer);
    s.status = 'human_takeover';
    s.canTakeover = false;
    addLine(s, 'system', '机主已接管通话，AI 停止发言');
    publish(s);
  }
  return [200, sessionJson(s)];
});
route('POST', /^\/api\/v1\/calls\/([^/]+)\/commands$/, ({ body }, id) => {
  const s = liveSession(id);
  if (isBlank(body.instruction)) fail(422, '指令不能为空');
  addLine(s, 'owner', body.instruction.trim());
  if (s.status !== 'human_takeover') addLine(s, 'ai', `好的。另外机主让我转告您：${body.instruction.trim()}`);
  publish(s);
  return [200, sessionJson(s)];
});
route('POST', /^\/api\/v1\/calls\/([^/]+)\/end$/, ({ body }, id) => {
  const s = sessions.get(id) || fail(404, '通话不存在');
  if (!FINAL.has(s.status)) { finish(s); publish(s); }
  return [200, sessionJson(s)];
});

const turnsOf = (body) => (Array.isArray(body.history) ? body.history : []);
route('POST', /^\/api\/v1\/calls\/respond$/, ({ body }) => {
  if (isBlank(body.utterance)) fail(422, 'utterance 不能为空');
  return [200, { reply: computeReply(body.task, body.utterance, turnsOf(body)) }];
});
route('POST', /^\/api\/v1\/calls\/respond\/stream$/, async ({ body, res }) => {
  if (isBlank(body.utterance)) fail(422, 'utterance 不能为空');
  const sentences = computeReply(body.task, body.utterance, turnsOf(body)).match(/[^。！？!?]+[。！？!?]?/g) || [];
  res.writeHead(200, { 'Content-Type': 'text/plain; charset=utf-8' });
  for (const sentence of sentences) { res.write(`${sentence.trim()}\n`); await sleep(20); }
  res.end();
});
route('POST', /^\/api\/v1\/calls\/summary$/, ({ body }) => [200, { summary: computeSummary(body.task, turnsOf(body)) }]);

const ttsOf = (body) => {
  if (isBlank(body.text)) fail(422, 'text 不能为空');
  return synthesize(body.text.trim(), body.speech_rate);
};
route('POST', /^\/api\/v1\/tts$/, ({ body }) => (config.ttsOff ? [204] : [200, ttsOf(body), { 'X-Sample-Rate': String(config.ttsSampleRate) }]));
route('POST', /^\/api\/v1\/tts\/stream$/, async ({ body, res }) => {
  if (config.ttsOff) return [204];
  const pcm = ttsOf(body);
  res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'X-Sample-Rate': String(config.ttsSampleRate) });
  for (let i = 0; i < pcm.length; i += 3201) { res.write(pcm.subarray(i, i + 3201)); await sleep(5); }
  res.end();
});

// VeltaNix: CRM contacts, QR login, enterprise scripts and AI sessions.
route('GET', /^\/api\/crm\/contacts$/, () => [200, { ok: true, rows: [...crmContacts.values()].map(contactJson) }]);
route('POST', /^\/api\/crm\/contacts$/, ({ body }) => {
  if (isBlank(body.name) || isBlank(body.phone)) return [200, { ok: false, error: '联系人姓名和电话不能为空' }];
  const id = body.id || `crm-${crypto.randomUUID().slice(0, 8)}`;
  const contact = { id, name: body.name.trim(), phone: body.phone.trim(), role: body.role || '', note: body.note || '',
    source: body.source || 'nexcall', visibility: body.visibility || 'private' };
  crmContacts.set(id, contact);
  return [200, { ok: true, data: contactJson(contact) }];
});
route('DELETE', /^\/api\/crm\/contacts\/([^/]+)$/, ({ body }, id) => (crmContacts.delete(id) ? [200, { ok: true }] : fail(404, '联系人不存在')));

route('POST', /^\/api\/auth\/qr\/([^/]+)\/(scan|confirm|cancel)$/, ({ body }, qrId, action) => {
  if (!/^[A-Za-z0-9_-]{8,}$/.test(qrId)) fail(400, '二维码无效');
  const state = qrCodes.get(qrId) || 'new';
  const next = {
    scan: { new: 'scanned', scanned: 'scanned' },
    confirm: { scanned: 'confirmed' },
    cancel: { new: 'cancelled', scanned: 'cancelled', cancelled: 'cancelled' },
  }[action][state];
  if (!next) fail(state === 'new' ? 404 : 409, { new: '二维码未扫描', confirmed: '二维码已确认登录', cancelled: '二维码已取消' }[state]);
  qrCodes.set(qrId, next);
  return [200, { ok: true, data: { qrId, status: next } }];
});

route('GET', /^\/api\/app\/scripts$/, () => [200, { ok: true, items: config.scripts.map(({ scenarioId, name, scriptVersionId, updatedAt, publishStatus }) => ({ scenarioId, name, scriptVersionId, updatedAt, publishStatus })) }]);
route('POST', /^\/api\/app\/ai-calls$/, ({ body }) => {
  const selection = body.script_selection || {};
  const contact = body.contact || {};
  if (selection.type !== 'enterprise') fail(400, '只支持企业话术');
  const script = config.scripts.find((s) => s.scenarioId === selection.scenarioId) || fail(404, '话术不存在');
  if (selection.scriptVersionId && selection.scriptVersionId !== script.scriptVersionId) fail(409, '话术版本已更新，请刷新话术列表');
  if (isBlank(contact.name) && isBlank(contact.phone)) fail(400, '联系人不能为空');
  const callId = `veltanix-app-${crypto.randomUUID()}`;
  const assistantReply = script.opening.replace('{contact}', contact.name || contact.phone).replace('{company}', config.account.customerName);
  appCalls.set(callId, { task: `${script.name}：${assistantReply}`, history: [{ speaker: 'ai', text: assistantReply }] });
  return [200, { ok: true, data: { callId, assistantReply } }];
});
route('POST', /^\/api\/app\/ai-calls\/([^/]+)\/messages$/, async ({ body, res }, callId) => {
  const call = appCalls.get(callId) || fail(404, '会话不存在');
  if (isBlank(body.userText)) fail(400, 'userText 不能为空');
  const reply = computeReply(call.task, body.userText, call.history);
  call.history.push({ speaker: 'other', text: body.userText.trim() }, { speaker: 'ai', text: reply });
  res.writeHead(200, { 'Content-Type': 'text/event-stream; charset=utf-8', 'Cache-Control': 'no-cache' });
  for (let i = 0; i < reply.length; i += 6) {
    res.write(`event: reply_delta\ndata: ${JSON.stringify({ delta: reply.slice(i, i + 6) })}\n\n`);
    await sleep(10);
  }
  res.end(`event: done\ndata: ${JSON.stringify({ ok: true })}\n\n`);
});

// Sign-in: one configured account.
const accountJson = () => { const { password, ...rest } = config.account; return rest; };
route('POST', /^\/api\/login$/, ({ body }) => {
  const a = config.account;
  if (isBlank(body.username) || isBlank(body.password)) return [200, { ok: false, error: '请输入账号和密码' }];
  const tenantOk = isBlank(body.tenantCode) || body.tenantCode.trim().toLowerCase() === a.tenantCode.toLowerCase();
  if (!tenantOk || body.username.trim() !== a.loginName || body.password !== a.password) {
    return [200, { ok: false, error: '账号或密码错误' }];
  }
  const authToken = `nxs-${crypto.randomBytes(18).toString('base64url')}`;
  tokens.add(authToken);
  return [200, { ok: true, data: { ...accountJson(), authToken } }];
});
route('GET', /^\/api\/session$/, ({ req }) => {
  if (!tokens.has(bearerOf(req))) return [401, { ok: false, authenticated: false, error: '会话已过期，请重新登录' }];
  return [200, { ok: true, authenticated: true, ...accountJson() }];
});

async function handle(req, res, bodySource = req) {
  const started = Date.now();
  const url = new URL(req.url, 'http://stub');
  res.on('finish', () => console.log(`${new Date().toISOString()} ${req.method} ${req.headers.host || ''}${url.pathname} ${res.statusCode} ${Date.now() - started}ms`));
  const veltanix = !url.pathname.startsWith('/api/v1/');
  try {
    const token = bearerOf(req);
    if (token && !tokens.has(token) && url.pathname !== '/api/login' && url.pathname !== '/api/session') fail(401, '未认证');
    const matches = routes.filter((r) => r.pattern.test(url.pathname));
    if (matches.length === 0) fail(404, 'Not Found');
    const match = matches.find((r) => r.method === req.method) || fail(405, 'Method Not Allowed');
    const body = object(await readBody(bodySource), '请求体');
    const params = match.pattern.exec(url.pathname).slice(1).map(decodeURIComponent);
    const result = await match.handler({ req, res, body }, ...params);
    if (result) send(res, result[0], result[1], result[2]);
  } catch (error) {
    if (!(error instanceof HttpError)) console.error(error);
    const status = error instanceof HttpError ? error.status : 500;
    if (res.headersSent) { res.end(); return; }
    send(res, status, veltanix ? { ok: false, error: error.message, detail: error.message } : { detail: error.message });
  }
}

// WebSocket: /ws/calls/{id}/transcript[?token=]; sends the current session, then each change.
const wss = new WebSocketServer({ noServer: true });
function upgrade(req, socket, head) {
  if (String(req.headers.upgrade).toLowerCase() !== 'websocket') return plainOverUpgrade(req, socket, head);
  const url = new URL(req.url, 'http://stub');
  const id = (/^\/ws\/calls\/([^/]+)\/transcript$/.exec(url.pathname) || [])[1];
  const token = url.searchParams.get('token') || bearerOf(req);
  const s = id && sessions.get(decodeURIComponent(id));
  const refuse = !s ? '404 Not Found' : token && !tokens.has(token) ? '401 Unauthorized' : null;
  console.log(`${new Date().toISOString()} WS ${url.pathname} ${refuse || '101'}`);
  if (refuse) { socket.end(`HTTP/1.1 ${refuse}\r\nConnection: close\r\nContent-Length: 0\r\n\r\n`); return; }
  wss.handleUpgrade(req, socket, head, (ws) => {
    ws.send(sessionFrame(s));
    if (FINAL.has(s.status)) { ws.close(1000, s.status); return; }
    s.sockets.add(ws);
    ws.on('close', () => s.sockets.delete(ws));
  });
}

// A non-WebSocket upgrade (Java's HttpClient asks for h2c on http://) is answered as plain HTTP/1.1.
function plainOverUpgrade(req, socket, head) {
  const res = new http.ServerResponse(req);
  res.assignSocket(socket);
  res.shouldKeepAlive = false;
  res.on('finish', () => socket.end());
  const body = new PassThrough();
  let left = Number(req.headers['content-length'] || 0);
  const feed = (chunk) => {
    const part = chunk.subarray(0, left);
    left -= part.length;
    body.write(part);
    if (left <= 0) { socket.removeListener('data', feed); body.end(); }
  };
  socket.on('data', feed);
  feed(head);
  handle(req, res, body);
}

function listen(server, port, label) {
  return new Promise((resolve, reject) => {
    if (label === 'backend http') server.on('upgrade', upgrade);
    server.once('error', (e) => reject(new Error(`${label} ${config.bind}:${port}: ${e.message}`)));
    server.listen(port, config.bind, () => { console.log(`listening ${label} on ${config.bind}:${port}`); resolve(); });
  });
}

async function main() {
  const servers = [[http.createServer(handle), config.port, 'backend http']];
  if (config.httpPort) servers.push([http.createServer(handle), config.httpPort, 'http']);
  if (config.httpsPort) {
    const tls = { cert: fs.readFileSync(config.certFile), key: fs.readFileSync(config.keyFile) };
    servers.push([https.createServer(tls, handle), config.httpsPort, 'https']);
  }
  await Promise.all(servers.map(([server, port, label]) => listen(server, port, label)));
  const stop = () => { servers.forEach(([server]) => server.close()); process.exit(0); };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

process.on('uncaughtException', (error) => console.error('uncaught', error));
main().catch((error) => { console.error(`nexcall stub failed to start: ${error.message}`); process.exit(1); });
