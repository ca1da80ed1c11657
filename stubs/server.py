#!/usr/bin/env python3
# Stand-in for the school's server (www.app-server.example), which can't be had here: a small working
# replacement for tests and tries. The app reaches it as its HTTP proxy (http.proxyHost/http.proxyPort),
# so each request line carries the whole URL. Data from escola.json, or the file given, kept in memory.
# Usage: server.py PORT [escola.json]
import datetime, json, os, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

escola = json.load(open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'escola.json'), encoding='utf-8'))
comunicats, agenda = escola['comunicats'], escola['agenda']
llegits, respostes, registres = set(), {}, {}  # (id, tel); (id, tel) -> text; reg_id -> tel
CAMPS = ('id', 'data', 'desc', 'remitent', 'img')


def llista(tag, elements):
	return '<?xml version="1.0" encoding="UTF-8"?><llista>%s</llista>' % ''.join('<%s>%s</%s>' % (tag, ''.join(
		'<%s>%s</%s>' % (k, escape(str(v)), k) for k, v in e.items()), tag) for e in elements)


def params(text, encoding):
	return {k: v[0] for k, v in parse_qs(text, keep_blank_values=True, encoding=encoding).items()}


class Escola(BaseHTTPRequestHandler):
	def respon(self, body, kind='text/xml'):
		body = body.encode('utf-8')
		self.send_response(200)
		self.send_header('Content-Type', kind)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_GET(self):
		url = urlsplit(self.path)
		q = params(url.query, 'latin-1')
		tel, id = q.get('tel', ''), q.get('id', '')
		recents = sorted(comunicats, key=lambda c: -c['id'])
		if url.path == '/app_escoles/register.php':
			reg = uuid.uuid4().hex
			registres[reg] = tel
			self.respon(reg, 'text/plain')
		elif url.path == '/app_escoles/xml_notificacions.php':
			self.respon(llista('comunicat', [dict({k: c[k] for k in CAMPS}, demanaresposta=c['demanaresposta'],
				llegit=int((str(c['id']), tel) in llegits), resposta=respostes.get((str(c['id']), tel), '')) for c in recents]))
		elif url.path == '/app_escoles/llegit.php':
			llegits.add((id, tel))
			self.respon('OK', 'text/plain')
		elif url.path == '/app_escoles/resposta.php':
			respostes[(id, tel)] = q.get('resposta', '')
			self.respon('OK', 'text/plain')
		elif url.path == '/app_centre/xml_agenda.php':
			cerca = q.get('txt_search', '').lower()
			self.respon(llista('agenda', [e for e in agenda if cerca in e['desc'].lower()] if q.get('reg_id') in registres else []))
		elif url.path == '/app_centre/xml_enviats.php':
			self.respon(llista('comunicat', [dict({k: c[k] for k in CAMPS}, llegit=sum(1 for l in llegits if l[0] == str(c['id'])),
				resposta='; '.join(r for (i, t), r in respostes.items() if i == str(c['id']))) for c in recents if c['tel'] == tel]))
		elif url.path == '/app_centre/push.php':
			self.respon('<!DOCTYPE html><html><head><meta charset="utf-8"><title>Nou missatge</title></head><body><form method="post">'
				'<p><textarea name="desc"></textarea></p><p>Imatge (URL): <input name="img"></p>'
				'<p><label><input type="checkbox" name="demanaresposta" value="1"> Demana resposta</label></p>'
				'<p><button>Enviar</button></p></form></body></html>', 'text/html; charset=utf-8')
		else:
			self.send_error(404)

	def do_POST(self):
		url = urlsplit(self.path)
		if url.path != '/app_centre/push.php':
			return self.send_error(404)
		tel = params(url.query, 'latin-1').get('tel', '')
		f = params(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('ascii'), 'utf-8')
		comunicats.append({'id': max(c['id'] for c in comunicats) + 1, 'data': datetime.date.today().strftime('%d/%m/%Y'),
			'desc': f.get('desc', ''), 'remitent': tel, 'img': f.get('img', ''), 'demanaresposta': int(f.get('demanaresposta', 0)), 'tel': tel})
		self.respon('<!DOCTYPE html><html><head><meta charset="utf-8"></head><body><p>Missatge enviat.</p></body></html>', 'text/html; charset=utf-8')


ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Escola).serve_forever()
