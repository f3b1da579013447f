#!/usr/bin/env python3
"""Writes Townsmen4's resource files into src/main/resources: ldf, en.lng, f, icon38.png,
a (balance tables), m (20 levels), i (placeholder image pack) and s00.mid..s09.mid.
Byte layouts: ../shared/RESOURCES.md. Stdlib only; run: python3 tools/genres.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
P = struct.pack

# ---- goods (resource index = position), terrain 0-4, building types 5-15 ----
WOOD, STONE, BREAD, GRAIN, FLOUR, MEAT, CLOTH, ORE, TOOLS, GOLD, BEER, WOOL, HONEY, FRUIT = range(14)
GOODS = 'Wood Stone Bread Grain Flour Meat Cloth Ore Tools Gold Beer Wool Honey Fruit'.split()
TERRAIN = ['Grass', 'Forest', 'Rocks', 'Field', 'Fruit trees']
NAME_IDS = [7, 9, 11, 13, 15, 17, 20, 22, 24, 26, 28]  # types 5..15; description = name id + 1
FOOD = [BREAD, MEAT, FRUIT, HONEY]                     # upkeep group 0 (goodsGroups row 0)
# name, help text, level-0 cost (level n costs n+1 times as much), build/upgrade days,
# weekly upkeep (gold, food), modes 0-2: (inputs, output, amount, days) or None = no production
TYPES = [
    ('Lodge', 'Cuts wood or breaks stone. Needs no goods.', {WOOD: 5, GOLD: 5}, (2, 3, 4), (1, 1),
     [({}, WOOD, 2, 2), ({}, STONE, 2, 3), None]),
    ('Tavern', 'Turns bread and beer into gold.', {WOOD: 10, STONE: 10, GOLD: 10}, (3, 3, 4), (1, 1),
     [({}, GOLD, 3, 3)] * 3),
    ('Mill', 'Grinds grain to flour, bakes bread from flour or brews beer from grain.',
     {WOOD: 10, STONE: 5, GOLD: 5}, (2, 3, 4), (1, 1),
     [({GRAIN: 2}, FLOUR, 2, 2), ({FLOUR: 2}, BREAD, 2, 2), ({GRAIN: 2}, BEER, 2, 3)]),
    ('Workshop', 'Makes tools from wood and ore, or cloth from wool.', {WOOD: 10, STONE: 10, GOLD: 10},
     (3, 3, 4), (1, 1), [({WOOD: 1, ORE: 1}, TOOLS, 1, 3), ({WOOL: 2}, CLOTH, 1, 3), ({WOOD: 2}, TOOLS, 1, 4)]),
    ('Camp', 'Hunters bring meat or fruit. A camp with a flag belongs to bandits: attack it from your barracks.',
     {WOOD: 8, GOLD: 5}, (2, 3, 4), (1, 1), [({}, MEAT, 2, 2), None, ({}, FRUIT, 2, 2)]),
    ('House', 'Home for your people. Ten people give one worker, more after an upgrade.',
     {WOOD: 8, STONE: 4}, (1, 2, 3), (0, 0), None),
    ('Barracks', 'Trains soldiers. Attacks on bandit camps start here.',
     {WOOD: 10, STONE: 10, TOOLS: 4, GOLD: 10}, (3, 4, 5), (1, 1), None),
    ('Town hall', 'Heart of the town: it stores the goods and pays all upkeep. Upgrade it to store more.',
     {WOOD: 30, STONE: 30, TOOLS: 10, GOLD: 30}, (5, 5, 6), (0, 0), None),
    ('Storehouse', 'Stores more goods for the town.', {WOOD: 12, STONE: 6}, (2, 3, 4), (1, 0), None),
    ('Mine', 'Digs ore or stone for bread, or pans gold with tools.', {WOOD: 10, TOOLS: 2, GOLD: 5},
     (3, 4, 5), (1, 1), [({BREAD: 1}, ORE, 2, 3), ({BREAD: 1}, STONE, 3, 3), ({TOOLS: 1}, GOLD, 2, 4)]),
    ('Farm', 'Plants fields nearby and harvests grain, wool or honey.', {WOOD: 8, STONE: 4, GOLD: 5},
     (2, 3, 4), (1, 1), [({}, GRAIN, 3, 2), ({}, WOOL, 2, 2), ({}, HONEY, 2, 3)]),
]

# ---- strings (ids not listed stay empty) ----
S = {
    0: 'About', 1: 'Alternative keys', 2: 'Townsmen 4', 3: 'Are you sure?', 4: 'Autosave', 5: 'Back',
    6: 'Sound', 30: 'Reset highscore?', 31: 'Main menu', 32: 'Continue', 33: 'Day', 34: 'Messages',
    35: 'Bandits have built a camp near your town!', 36: 'The bandit camp has grown!',
    37: 'The bandit barracks has grown!', 39: 'A storm damaged a building:', 40: 'A fire destroyed a building:',
    41: 'Good fortune! Traders left goods.', 42: 'The land has changed:',
    43: 'Not enough workers! A building stopped working.', 44: 'A building cannot pay its upkeep and stopped.',
    45: 'The town hall is full. Goods lost:', 46: 'Production has stopped:', 47: 'Misfortune! Goods were lost.',
    48: 'Good fortune! A building was upgraded:', 49: 'Fast forward', 50: 'Building info', 51: 'Help',
    52: 'Buildings', 53: 'Controls',
    54: 'Move the cursor over the map with the keys below. Press 5 or Fire on a cell to open its menu: '
        'build, upgrade, change production or demolish.',
    55: 'Workers',
    56: 'Every building needs workers. Houses give workers: ten people in a house make one worker, more '
        'after an upgrade. The top bar shows the workers in use and the workers you have.\n\n'
        'When too few workers are left, a building stops working.',
    57: 'Goods',
    58: 'Lodges cut wood and break stone. Farms plant fields and harvest grain, wool and honey. Mills make '
        'flour, bread and beer. The workshop makes tools and cloth, the mine ore, stone and gold, the tavern '
        'turns bread and beer into gold.\n\nCarriers take all goods to the town hall. Each week buildings pay '
        'their upkeep from there: gold and food (bread, meat, fruit or honey).',
    59: 'Lead your settlers and build a thriving town. Each level has a goal; choose Goals in the pause '
        'menu to read it again.',
    60: 'Tips',
    61: 'Keep food and gold in the town hall, or buildings stop for lack of upkeep.\n\nUpgrade buildings '
        'to make them work faster.\n\nSome events help your town, others hurt it.',
    62: 'Highscore', 72: 'Overview',
    101: '5', 102: '4', 103: '2', 104: '8', 105: '6', 106: '0', 107: '1', 108: 'Right', 109: '3', 110: 'Up',
    111: 'Fire', 112: 'Down', 113: '7', 114: 'Left', 115: '9', 116: '#', 117: '*', 119: 'Left soft key',
    120: 'Right soft key', 122: 'Sound effects', 123: 'Level', 124: 'Campaign', 125: 'New game',
    126: 'Free play', 127: 'Options', 128: 'A new game will overwrite your saved game.', 129: 'Pause',
    130: 'Please wait...', 131: 'Exit', 132: 'Town stock:', 152: 'Select', 153: 'Move left',
    154: 'Move down right', 155: 'Move down left', 156: 'Move up', 157: 'Move down', 158: 'Move right',
    159: 'Move up left', 160: 'Move up right', 161: 'The attack failed.', 162: 'The attack succeeded!',
    163: 'Sound', 164: 'Turn on sound?', 166: 'Play',
    222: 'The tribute was not paid. The game is over.', 234: 'Resume', 238: 'Vibration', 244: 'Menus',
    247: 'A new year begins!', 250: 'The Townsmen4 team', 252: 'Map', 271: 'More games',
}
HUD = ['Build', 'Upgrade', 'Production mode', 'Demolish', 'Attack', 'Abort construction', 'Statistics',
       'Overview', 'Pause', 'Goals', 'Level result', 'OK', 'Yes', 'Back', 'Not enough goods', 'Workers',
       'Produces', 'Needs', 'Level', 'Gold', 'Score', 'Battles won/lost', 'Stop', 'Under construction:',
       'days', 'Level won!', 'Level lost.', 'No barracks to send soldiers from', 'Not enough workers',
       'Production stopped', 'Holds', 'Scroll down', 'Scroll up', 'Resume', 'Cost']
S.update(zip([i for i in range(63, 101) if i != 72], HUD))
S.update(zip(range(133, 147), GOODS))
S.update(zip(range(147, 152), TERRAIN))
for nid, t in zip(NAME_IDS, TYPES):
    S[nid], S[nid + 1] = t[0], t[1]

# ---- levels ----
GT, LT = 0, 1


def shp(r, op, v): return (0, bytes([r | op << 4]) + P('>h' if r == GOLD else 'b', v))    # capital goods
def lin(t, op, n, lv=0): return (1, bytes([t - 5 | op << 4, n | lv << 6]))                # building count
def tri(k, op, v): return (2, bytes([k | op << 4]) + P('>h' if k == 0 else 'b', v))       # 0 day+1, 9 camps
def msg(i, portrait=0): return bytes([portrait << 3 | 1]) + P('>h', i)


EVENTS_ON = bytes([1 << 7 | 4 << 3 | 5])  # step 5, w=4, v=1: randomEventsOff=false, random events run
RAIDS_ON = bytes([1 << 7 | 3 << 3 | 5])   # step 5, w=3, v=1: the bandits' raids run
FF = b'\xff'                              # empty phase


def phase(conds, steps):
    out = b''
    for k in range(3):
        part = [b for kk, b in conds if kk == k]
        out += bytes([len(part)]) + b''.join(part)
    return out + bytes([len(steps)]) + b''.join(steps)


# cols, rows, start goods, gold, prebuilt types (-9 = bandit camp, -11 = bandit barracks), win, alt win day, lose, texts
W, Sd, B, M, T = WOOD, STONE, BREAD, MEAT, TOOLS
CAMPAIGN = [
    (6, 24, {W: 30, Sd: 20, B: 15, M: 10}, 60, [10], [shp(W, GT, 50)], 40, [],
     'Welcome, mayor! Build a lodge to cut wood. Goal: more than 50 wood, or keep the town going for 40 days.',
     'Well done! The town has wood for the winter.', None),
    (6, 24, {W: 40, Sd: 30, B: 15, M: 10}, 60, [10, 5], [lin(10, GT, 2)], 50, [],
     'New settlers are coming. Build houses for them. Goal: 3 houses, or hold on for 50 days.',
     'Three houses stand. The settlers are happy!', None),
    (6, 26, {W: 40, Sd: 30, B: 20, M: 10}, 60, [10, 5], [shp(GRAIN, GT, 30)], 60, [],
     'Bread starts with grain. A farm plants fields around it. Goal: more than 30 grain, or hold on for 60 days.',
     'The barns are full of grain. Well done!', None),
    (7, 26, {W: 40, Sd: 30, B: 10, M: 10, GRAIN: 10}, 60, [10, 10, 5, 15], [shp(B, GT, 20)], 0, [],
     'A mill grinds grain to flour and bakes bread from flour. Goal: more than 20 bread.',
     'Fresh bread for everyone. Good work!', None),
    (7, 26, {W: 40, Sd: 30, B: 20, M: 10, ORE: 5, T: 5}, 70, [10, 10, 5, 15, 7],
     [shp(T, GT, 15), shp(Sd, GT, 40)], 0, [],
     'Build a mine for ore and a workshop for tools. Goal: more than 15 tools and 40 stone.',
     'Tools and stone are ready. The town can grow!', None),
    (7, 28, {W: 40, Sd: 30, B: 20, M: 15, GRAIN: 10, T: 10}, 50, [10, 10, 5, 15, 7, 9],
     [tri(0, GT, 60)], 0, [shp(GOLD, LT, 1)],
     'Hard times! Every building costs gold each week. Goal: do not run out of gold for 60 days.',
     'You kept the town alive through the hard times!', 'The treasury is empty. The town is lost.'),
    (7, 28, {W: 50, Sd: 40, B: 20, M: 15, T: 10}, 60, [10, 10, 5, 11, -9, -11], [tri(9, GT, 0)], 0,
     [tri(0, GT, 100)],
     'Bandits have a camp and barracks at the edges of the map, and they raid the town. Attack them from '
     'your barracks. Goal: drive them out within 100 days.',
     'The bandits are gone. The roads are safe again!', 'The bandits are still here. You have failed.'),
    (7, 28, {W: 50, Sd: 40, B: 20, M: 15, GRAIN: 10, BEER: 5}, 50, [10, 10, 5, 15, 7, 6],
     [shp(GOLD, GT, 100)], 0, [],
     'A tavern turns bread and beer into gold. Goal: more than 100 gold.',
     'The treasury is full. The king is pleased!', None),
    (8, 28, {W: 60, Sd: 60, B: 20, M: 15, T: 15}, 80, [10, 10, 5, 15, 7, 8], [lin(12, GT, 0, 2)], 0, [],
     'The town needs a bigger town hall. Goal: upgrade the town hall once.',
     'The new town hall is finished. Well done!', None),
    (8, 28, {W: 50, Sd: 40, B: 20, M: 15, WOOL: 5, GRAIN: 10}, 70, [10, 10, 5, 15, 7, 8, 14],
     [shp(CLOTH, GT, 20), shp(BEER, GT, 20)], 0, [],
     'Winter is coming. Goal: more than 20 cloth and 20 beer.',
     'Warm cloth and good beer: the town is ready for winter!', None),
    (8, 30, {W: 60, Sd: 40, B: 25, M: 20}, 70, [10, 10, 10, 5, 15, 7],
     [lin(10, GT, 4), lin(10, GT, 1, 2)], 0, [],
     'More people want to live here. Goal: 5 houses, two of them upgraded to level 2.',
     'A fine town with room for everyone!', None),
    (8, 30, {W: 60, Sd: 50, B: 25, M: 20, BEER: 10}, 60, [10, 10, 5, 15, 7, 6, 14], [shp(GOLD, GT, 110)], 0,
     [tri(0, GT, 120)],
     'The king wants gold. Goal: more than 110 gold within 120 days.',
     'The king is pleased with your gold!', 'The days are over and the gold is missing. The king is angry.'),
    (8, 30, {W: 70, Sd: 70, B: 30, M: 20, T: 20}, 80, [10, 10, 10, 5, 15, 7, 8, 13], [lin(12, GT, 0, 3)], 0,
     [tri(0, GT, 150)],
     'Make your town the pride of the land. Goal: upgrade the town hall twice within 150 days.',
     'The grand town hall is finished. What a sight!', 'Time is up and the town hall is not finished.'),
    (8, 30, {W: 70, Sd: 60, B: 30, M: 25, T: 20}, 80, [10, 10, 10, 5, 15, 7, 11, -9, -9, -11],
     [tri(9, GT, 0), lin(12, GT, 0, 2), shp(GOLD, GT, 100)], 0, [tri(0, GT, 200)],
     'The last task: drive out the bandit camps and barracks, upgrade the town hall and gather more than 100 gold '
     'within 200 days.',
     'You have built a great town and beaten the bandits. The whole land thanks you!',
     'Time is up. The bandits rule the land.'),
]
FREE = [(6, 24, [10, 10]), (7, 26, [10, 10, 5]), (8, 28, [10, 10, 15]), (8, 30, [10, 10, 5, 15]),
        (7, 30, [10, 10, 9]), (8, 26, [10, 10, 5, 7])]
FREE_GOODS = {W: 80, Sd: 60, B: 40, M: 30, GRAIN: 20, T: 15}
SLOTS = [(0, 2), (0, -2), (-1, 0), (1, 0), (0, 4), (0, -4), (-1, 2), (1, 2), (-1, -2), (1, -2)]


def rng(seed):
    s = [seed]

    def r(n):
        s[0] = (s[0] * 1103515245 + 12345) & 0x7fffffff
        return (s[0] >> 8) % n
    return r


def block(g):  # resources block: maskLo (0-7), maskHi (8-13), one s8 per set bit
    assert GOLD not in g
    return P('<H', sum(1 << r for r in g)) + bytes(v & 255 for _, v in sorted(g.items()))


def building(t, goods, gold):
    if t == -9:                                   # bandit camp: highlighted + disabled type 9, level 1
        return bytes([0x18, 9, 0x01]) + block({})
    if t == -11:                                  # bandit barracks: highlighted + disabled type 11
        return bytes([0x18, 11, 0x10])
    b = bytes([0, t, 0x10])                       # level 0, mode 0
    if t == 10:
        return b + P('>i', 30)                    # 30 people = 3 workers
    if t == 12:
        return b + block(goods) + P('>i', gold)
    if t == 6:
        return b + block({BREAD: 1, BEER: 1})     # -> fixedNeeds {1, 1, 0}
    return b if t in (11, 14) else b + block({})


def grid(cols, rows, seed, goods, gold, blds):
    r = rng(seed)
    cc, cr = (cols - 1) // 2, rows // 2
    cells = {(cc, cr): building(12, goods, gold)}
    camps = [(cols - 1, 1), (0, rows - 2), (cols - 1, rows - 2)]
    for k, t in enumerate(blds):
        pos = camps.pop(0) if t < 0 else (cc + SLOTS[k][0], cr + SLOTS[k][1])
        cells[pos] = building(t, goods, gold)
    out = bytes([cols, rows])
    for y in range(rows):
        for x in range(cols):
            v = r(100)
            if (x, y) in cells:
                out += cells[(x, y)]
            elif abs(x - cc) <= 1 and abs(y - cr) <= 5 or v < 50:
                out += b'\0\0'
            elif v < 65:
                out += bytes([0, 1, r(4)])
            elif v < 75:
                out += b'\0\x02' + P('>h', 30 + r(21))
            elif v < 87:
                out += b'\0\x03' + P('>3h', 20 + r(21), 10 + r(11), 5 + r(11))
            else:
                out += bytes([0, 4, r(4)]) + P('>h', 15 + r(11))
    return out


def levels():
    data, lose_id = [], 195
    for i, (cols, rows, goods, gold, blds, win, alt, lose, intro, won, lost) in enumerate(CAMPAIGN):
        S[167 + i], S[181 + i] = won, intro
        ph = [phase(win, [msg(167 + i)]), phase([tri(0, GT, alt)], [msg(167 + i)]) if alt else FF, FF, FF,
              phase([tri(0, GT, 0)], [msg(181 + i)] + [EVENTS_ON] * (i >= 2) + [RAIDS_ON] * (-11 in blds)), FF]
        if lost:
            S[lose_id] = lost
            ph[2] = phase(lose, [msg(lose_id, 2)])
            lose_id += 1
        data.append(bytes([len(ph)]) + b''.join(ph) + grid(cols, rows, 7 + 31 * i, goods, gold, blds))
    for i, (cols, rows, blds) in enumerate(FREE):
        ph = [FF] * 4 + [phase([tri(0, GT, 0)], [EVENTS_ON]), FF]
        data.append(bytes([6]) + b''.join(ph) + grid(cols, rows, 500 + 17 * i, FREE_GOODS, 100, blds))
    assert all(len(d) < 32768 for d in data)
    return P('>H', len(data)) + b''.join(P('>h', len(d)) for d in data) + b''.join(data)


# ---- table file a ----
def tab(x, f='b'):  # u16 BE dims, then row-major elements
    d, y = [], x
    while isinstance(y, list):
        d.append(len(y))
        y = y[0]
    for _ in d[1:]:
        x = [v for row in x for v in row]
    n = 1
    for k in d:
        n *= k
    assert len(x) == n, d
    return P('>%dH' % len(d), *d) + P('>%d%s' % (n, 'h' if f == 'h' else 'b'), *x)


def prod_row(t, m):
    modes = TYPES[t][5]
    if not modes:
        return [0] * 14 + [-1, 0]
    mo = modes[m] or (({}, modes[0][1], 0, 1))    # idle modes keep a valid output index
    return [mo[0].get(r, 0) for r in range(14)] + [mo[1], mo[2]]


def upkeep(t):
    g, f = TYPES[t][4]
    return [g if r == GOLD else 0 for r in range(14)] + ([0, f] if f else [-1, 0])


def caps(t, r):
    return [127] * 3 if t == 7 and r == GOLD else [100, 115, 127] if t == 7 else \
        [50, 80, 110] if t == 8 else [20, 30, 40]


def table_file():
    E1, E2, E3 = b'\0' * 2, b'\0' * 4, b'\0' * 6
    ty = range(11)
    blob_h = [-1, -1, -1, WOOD, -1, -1, STONE, ORE, -1, GRAIN, WOOL, HONEY, FRUIT, -1, -1]
    for t in ty:
        blob_h += [m[1] if m else -1 for m in (TYPES[t][5] or [None] * 3)]
    return b''.join([
        tab([FOOD]), tab([20, 30, 40]), E1, E3, E1,
        tab([3, 6, 6, 4, 6] + [3] * 11),                                    # terrainTimes: regrowth days
        tab([[0, 0], [0, 30], [0, 40], [0, 30], [0, 20]], 'h'),             # terrainStockMax: max yield
        tab([[caps(t, r) for r in range(14)] for t in ty]),                 # storageLimits: storage caps
        tab([list(TYPES[t][3]) for t in ty]),                               # buildTimes
        tab([[1, 1, 2, 2] for t in ty]),                                    # downgradeTimes
        tab([[[TYPES[t][2].get(r, 0) * (lv + 1) for r in range(14)] for lv in range(3)] for t in ty], 'h'),
        tab([[upkeep(t)] * 3 for t in ty]),                                 # upkeepCosts
        tab([[m[3] if m else 1 for m in (TYPES[t][5] or [None] * 3)] for t in ty]),  # productionTimes
        tab([[prod_row(t, i % 3) for i in range(9)] for t in ty]),          # productionRates
        E1, tab([[[1] * 14] * 3] * 2),                                      # scoreWeights
        E1 * 4, E1 * 2, E1 * 3,
        tab(blob_h), tab([1, 4]), tab([0]),                                 # producedGoods, richLandTypes, poorLandTypes
        tab([10, 40, 100], 'h'), tab([0, 10, 20]), tab([5, 5, 4]),          # event phases
        tab(list(range(133, 147)), 'h'), tab(list(range(147, 152)) + NAME_IDS, 'h')])


# ---- language ----
def lng():
    n = 272
    texts = [S.get(k, '').encode('ascii') for k in range(n)]
    offs, o = [], 2 * n + 5
    for t in texts:
        offs.append(o)
        o += len(t)
    d = b'\0' + P('<%dH' % (n + 2), n, *(offs + [o])) + b''.join(texts)
    assert len(d) + 2 <= 65535
    return P('<H', len(d) + 2) + d


# ---- images ----
def chunk(k, b): return P('>I', len(b)) + k + b + P('>I', zlib.crc32(k + b) & 0xffffffff)


def png(w, h, fw, fh, rgb, corners=False):  # palette PNG: flat frames with a 1-px darker border
    raw = b''
    for y in range(h):
        fy, k = y % fh, y // fh
        row = bytearray(w)
        for x in range(w):
            fx = x % fw
            if corners:  # image 45: TL, TR, BR, BL box corners, border on the outer sides only
                row[x] = (fy == 0 and k < 2) or (fy == fh - 1 and k > 1) or \
                    (fx == 0 and k in (0, 3)) or (fx == fw - 1 and k in (1, 2))
            else:
                row[x] = fx in (0, fw - 1) or fy in (0, fh - 1)
        raw += b'\0' + bytes(row)
    pal = bytes(rgb) + bytes(c * 3 // 5 for c in rgb)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', P('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) + \
        chunk(b'PLTE', pal) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


IMG = {  # image: (frame w, frame h, frames) of a horizontal strip
    0: (72, 36, 4), 1: (72, 36, 4), 3: (72, 36, 4), 2: (72, 61, 5), 4: (52, 28, 4), 5: (72, 36, 1),
    6: (52, 44, 4), 7: (52, 40, 4), 8: (53, 52, 4), 9: (52, 31, 4), 10: (58, 45, 4), 11: (51, 55, 4),
    12: (52, 45, 4), 13: (52, 68, 4), 14: (52, 45, 4), 15: (52, 39, 4), 16: (52, 40, 4), 17: (14, 14, 1),
    18: (13, 13, 2), 19: (82, 46, 1), 20: (52, 26, 4), 21: (7, 10, 1), 22: (11, 14, 1), 23: (7, 10, 20),
    24: (25, 24, 4), 25: (7, 15, 1), 26: (9, 9, 1), 27: (16, 16, 1), 28: (49, 24, 2), 29: (28, 28, 1),
    30: (28, 28, 1), 31: (24, 24, 27), 32: (6, 10, 1), 33: (6, 10, 1), 34: (6, 10, 1), 35: (7, 10, 1),
    37: (77, 63, 1), 40: (50, 36, 1), 43: (45, 45, 3), 44: (45, 45, 3), 46: (45, 45, 3), 47: (20, 13, 1),
    48: (20, 2, 1), 49: (6, 13, 1), 50: (26, 16, 16), 51: (7, 10, 10), 52: (7, 10, 10), 53: (38, 42, 12),
    54: (41, 42, 12), 55: (44, 81, 2), 56: (6, 19, 2), 57: (25, 60, 1), 58: (63, 21, 1), 59: (142, 57, 1),
    60: (17, 12, 2), 61: (50, 204, 1), 62: (190, 54, 1), 63: (14, 14, 7), 64: (12, 21, 4)}
COLORS = {0: (90, 170, 60), 1: (30, 110, 40), 2: (120, 160, 50), 3: (150, 150, 150), 4: (220, 200, 90),
          5: (150, 120, 80), 45: (70, 70, 140)}


def image_pack():
    pngs = []
    for i in range(65):
        if i == 45:
            pngs.append(png(7, 28, 7, 7, COLORS[45], True))
        elif i in IMG:
            fw, fh, n = IMG[i]
            rgb = COLORS.get(i, ((i * 97) % 200 + 40, (i * 57) % 200 + 40, (i * 151) % 200 + 40))
            pngs.append(png(fw * n, fh, fw, fh, rgb))
        else:
            pngs.append(b'')
    assert all(len(p) <= 32767 for p in pngs)
    return P('>H', 65) + b''.join(P('>h', len(p)) for p in pngs) + b''.join(pngs)


# ---- sounds ----
def midi(n):  # format 0, 120 bpm, four quarter notes
    ev = b'\0\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xc0, (0, 24, 73, 46, 11)[n % 5]])
    for k in range(4):
        note = 57 + (n * 2 + (0, 4, 7, 12)[k]) % 24
        ev += bytes([0, 0x90, note, 80, 0x60, 0x80, note, 0])
    ev += b'\0\xff\x2f\0'
    return b'MThd' + P('>IHHH', 6, 0, 1, 96) + b'MTrk' + P('>I', len(ev)) + ev


def main():
    m = levels()  # first: it adds the level messages to S
    files = {'ldf': b'\0\x01\x02en', 'f': b'\xff\xff\xff', 'm': m, 'en.lng': lng(),
             'a': table_file(), 'i': image_pack(), 'icon38.png': png(100, 40, 100, 40, (200, 60, 40))}
    files.update(('s%02d.mid' % n, midi(n)) for n in range(10))
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-10s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
