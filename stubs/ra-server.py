#!/usr/bin/env python3
"""A plain stand-in for the achievements service's connect API (POST dorequest.php), for trying
sign-in and achievements locally. Users, games and achievements come from a JSON data file; each
sign-in gets a new token; awards are kept in memory only, and an award is refused twice.

    python3 stubs/ra-server.py DATA.json [PORT]      (127.0.0.1 only, port 8765 by default)

DATA.json: {"users": {"NAME": "PASSWORD"},
            "games": {"GAMEID": {"title": "...", "md5": ["ROM MD5", ...], "warning": "optional",
                                 "achievements": [{"ID": 1, "Title": "...", "Description": "...",
                                                   "Points": 5, "MemAddr": "0xH0010=128"}]}}}
"""
import json, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

data = json.load(open(sys.argv[1]))
tokens, awards = {}, {}  # token -> user; user -> {achievement ID: time}


def error(text):
    return {'Success': False, 'Error': text}


def answer(f):
    r, u = f.get('r'), f.get('u')
    if r == 'login2':
        if u not in data['users'] or data['users'][u] != f.get('p'):
            return error('Invalid user/password combination. Please try again.')
        token = secrets.token_hex(16)
        tokens[token] = u
        return {'Success': True, 'User': u, 'Token': token}
    if r == 'gameid':
        m = f.get('m', '').lower()
        return {'Success': True, 'GameID': next((int(g) for g, game in data['games'].items() if m in game['md5']), 0)}
    if u is None or tokens.get(f.get('t')) != u:
        return error('Invalid user/token combination.')
    mine = awards.setdefault(u, {})
    if r == 'awardachievement':
        a = int(f.get('a', 0))
        if not any(x['ID'] == a for game in data['games'].values() for x in game['achievements']):
            return error('Unknown achievement %d.' % a)
        if a in mine:
            return error('User already has this achievement unlocked.')
        mine[a] = int(time.time())
        return {'Success': True, 'AchievementID': a}
    game = data['games'].get(f.get('g'))
    if r not in ('patch', 'startsession') or game is None:
        return error('Unknown request or game.')
    if r == 'startsession':
        return {'Success': True, 'Unlocks': [{'ID': x['ID'], 'When': mine[x['ID']]}
                                              for x in game['achievements'] if x['ID'] in mine]}
    patch = {'ID': int(f['g']), 'Title': game['title'], 'Achievements': game['achievements']}
    if game.get('warning'):
        patch['Warning'] = game['warning']
    return {'Success': True, 'PatchData': patch}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode())
        result = answer({k: v[0] for k, v in form.items()}) if self.path.endswith('/dorequest.php') \
            else error('Not found.')
        body = json.dumps(result).encode()
        self.send_response(200 if result['Success'] else 401)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2]) if len(sys.argv) > 2 else 8765), Handler).serve_forever()
