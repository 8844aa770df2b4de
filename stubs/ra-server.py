#!/usr/bin/env python3
"""A plain stand-in for the achievements service: its connect requests (POST dorequest.php) on
127.0.0.1, answered from a JSON data file (format: README); a token per sign-in; awards kept in
memory, refused twice.  Run: python3 stubs/ra-server.py DATA.json PORT"""
import json, secrets, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl

data = json.load(open(sys.argv[1]))
users, games, tokens, awards = data['users'], data['games'], {}, {}  # token: user, user: [IDs]


def answer(f):
    r, u, game = f.get('r'), f.get('u'), games.get(f.get('g'))
    if r == 'login2':
        if u not in users or users[u] != f.get('p'):
            return 'Wrong user name or password.'
        token = secrets.token_hex(16)
        tokens[token] = u
        return {'User': u, 'Token': token}
    if r == 'gameid':
        return {'GameID': next((int(g) for g in games if f.get('m', '').lower() in games[g]['md5']), 0)}
    if u is None or tokens.get(f.get('t')) != u:
        return 'Wrong user name or token.'
    mine = awards.setdefault(u, [])
    if r == 'awardachievement':
        if int(f['a']) in mine:
            return 'Already unlocked.'
        mine.append(int(f['a']))
        return {}
    if r == 'startsession' and game:
        return {'Unlocks': [{'ID': x['ID']} for x in game['achievements'] if x['ID'] in mine]}
    if r == 'patch' and game:
        return {'PatchData': {'Title': game['title'], 'Achievements': game['achievements'], 'Warning': game.get('warning')}}
    return 'Unknown request or game.'


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        result = answer(dict(parse_qsl(self.rfile.read(int(self.headers['Content-Length'])).decode())))
        result = dict(result, Success=True) if isinstance(result, dict) else {'Success': False, 'Error': result}
        self.send_response(200 if result['Success'] else 401)
        self.end_headers()
        self.wfile.write(json.dumps(result).encode())


HTTPServer(('127.0.0.1', int(sys.argv[2])), Handler).serve_forever()
