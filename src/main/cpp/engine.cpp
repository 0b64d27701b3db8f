// The engine behind TablePlugin's and SynthPlugin's native methods: the session (patch, undo,
// maps, tables), synthesis, WAV and patch files, the voices that sound and the MIDI they hear.
// One mutex guards all of it, since commands, the control handler, the keeper and the output
// thread all call in.
#include <jni.h>
#include <unistd.h>

#include <algorithm>
#include <charconv>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <map>
#include <memory>
#include <mutex>
#include <optional>
#include <string>
#include <vector>

namespace {

constexpr int N = 2048;          // samples in a frame
constexpr int MAX_FRAMES = 256;  // frames in a table at the most
constexpr int RATE = 48000;      // the rate synthesized tables and exports are at
constexpr double FRAME_TIME = double(N) / RATE;
constexpr size_t UNDO = 100;

using Name = std::optional<std::string>;

struct Fail {
  std::string code, message;
};

[[noreturn]] void fail(const char* code, const std::string& message) { throw Fail{code, message}; }

// --- tables ------------------------------------------------------------------------------

struct Table {
  std::vector<float> s;
  std::string hash;
  int frames() const { return int(s.size() / N); }
};
// Tables never change once made, so patches on the undo stack share them.
using TableP = std::shared_ptr<const Table>;

int frames(const TableP& t) { return t ? t->frames() : 0; }

// A table of whole frames, hashed by 64-bit FNV-1a of its samples' bytes; none when empty.
TableP table(std::vector<float> s) {
  if (s.empty()) return nullptr;
  uint64_t h = 14695981039346656037ull;
  auto* b = reinterpret_cast<const unsigned char*>(s.data());
  for (size_t i = 0; i < s.size() * sizeof(float); i++) h = (h ^ b[i]) * 1099511628211ull;
  char hex[17];
  snprintf(hex, sizeof hex, "%016llx", (unsigned long long)h);
  return std::make_shared<const Table>(Table{std::move(s), hex});
}

const char* SHAPES[] = {"sine", "triangle", "saw", "square"};

TableP shape(int k) {
  std::vector<float> s(N);
  for (int i = 0; i < N; i++) {
    double p = double(i) / N;
    s[i] = float(k == 0 ? std::sin(2 * M_PI * p)
                 : k == 1 ? (p < 0.25 ? 4 * p : p < 0.75 ? 2 - 4 * p : 4 * p - 4)
                 : k == 2 ? 2 * p - 1
                          : (p < 0.5 ? 1 : -1));
  }
  return table(std::move(s));
}

// The table read between frames at scan and between samples at phase p, linearly.
double read(const TableP& t, double scan, double p) {
  if (!t) return 0;
  const float* s = t->s.data();
  double f = scan * (t->frames() - 1), x = p * N;
  int f0 = int(f), f1 = std::min(f0 + 1, t->frames() - 1), i0 = int(x) % N, i1 = (i0 + 1) % N;
  double ff = f - f0, fx = x - std::floor(x);
  auto at = [&](int frame) {
    const float* r = s + size_t(frame) * N;
    return r[i0] + (r[i1] - r[i0]) * fx;
  };
  return at(f0) + (at(f1) - at(f0)) * ff;
}

// --- the patch ---------------------------------------------------------------------------

struct Range {
  const char* name;
  double lo, hi, init, step;
};

enum { LEVEL1, LEVEL2, SCAN1, SCAN2, HARMONIC2, VOLUME, CONTROLS };
const Range CONTROL[CONTROLS] = {{"level1", 0, 1, 1, .01},   {"level2", 0, 1, 0, .01},
                                 {"scan1", 0, 1, 0, .01},    {"scan2", 0, 1, 0, .01},
                                 {"harmonic2", 1, 16, 1, 1}, {"volume", 0, 1, .8, .01}};
enum { ATTACK, DECAY, SUSTAIN, RELEASE, DEPTH, ENVELOPE_CONTROLS };
const Range ENVELOPE_CONTROL[ENVELOPE_CONTROLS] = {{"attack", 0, 10, .01, .01},
                                                   {"decay", 0, 10, .3, .01},
                                                   {"sustain", 0, 1, .5, .01},
                                                   {"release", 0, 10, .3, .01},
                                                   {"depth", -1, 1, 1, .01}};

struct Osc {
  Name name;
  TableP table;
};

struct Envelope {
  int target = -1;  // a control, or -1 for none
  bool exponential = false;
  double c[ENVELOPE_CONTROLS];
  std::vector<double> points;  // t0, v0, t1, v1, ...
  Envelope() {
    for (int i = 0; i < ENVELOPE_CONTROLS; i++) c[i] = ENVELOPE_CONTROL[i].init;
  }
};

struct Patch {
  Name name;
  Osc osc[2];
  double c[CONTROLS];
  bool multiply = false;
  std::vector<Envelope> envelopes;
};

Patch newPatch() {
  Patch p;
  p.osc[0] = {"saw", shape(2)};
  p.osc[1] = {"sine", shape(0)};
  for (int i = 0; i < CONTROLS; i++) p.c[i] = CONTROL[i].init;
  return p;
}

double progress(double x, bool exponential) {
  x = std::clamp(x, 0.0, 1.0);
  return exponential ? x * x : x;
}

// e(t) while the note is held.
double level(const Envelope& v, double t) {
  const auto& q = v.points;
  if (!q.empty()) {
    if (t <= q[0]) return q[1];
    for (size_t i = 2; i < q.size(); i += 2)
      if (t <= q[i])
        return q[i - 1] + (q[i + 1] - q[i - 1]) * progress((t - q[i - 2]) / (q[i] - q[i - 2]), v.exponential);
    return q.back();
  }
  double a = v.c[ATTACK], d = v.c[DECAY], s = v.c[SUSTAIN];
  if (t < a) return progress(t / a, v.exponential);
  if (t < a + d) return 1 + (s - 1) * progress((t - a) / d, v.exponential);
  return s;
}

// e(t), falling to 0 over the release from the value it had at off (negative while held).
double envelope(const Envelope& v, double t, double off) {
  if (off < 0 || t < off) return level(v, t);
  double r = v.c[RELEASE];
  return t - off >= r ? 0 : level(v, off) * (1 - progress((t - off) / r, v.exponential));
}

double settled(const Envelope& v) {
  return v.points.empty() ? v.c[ATTACK] + v.c[DECAY] : v.points[v.points.size() - 2];
}

// The controls at time t of a note, each envelope aimed at one added in.
void controlsAt(const Patch& p, double t, double off, double* c) {
  std::copy(p.c, p.c + CONTROLS, c);
  for (const Envelope& v : p.envelopes)
    if (v.target >= 0) {
      const Range& r = CONTROL[v.target];
      c[v.target] += v.c[DEPTH] * envelope(v, t, off) * (r.hi - r.lo);
    }
  for (int i = 0; i < CONTROLS; i++) c[i] = std::clamp(c[i], CONTROL[i].lo, CONTROL[i].hi);
}

// The patch's frame at phase p, given its controls at that time.
double sample(const Patch& p, const double* c, double phase) {
  double a = c[LEVEL1] * read(p.osc[0].table, c[SCAN1], phase);
  double p2 = phase * std::round(c[HARMONIC2]);
  double b = c[LEVEL2] * read(p.osc[1].table, c[SCAN2], p2 - std::floor(p2));
  return p.multiply ? a * b : a + b;
}

// --- the engine's state ------------------------------------------------------------------

struct Voice {
  int key;
  std::string source;  // the MIDI input it came from, if any
  double phase = 0, t = 0;
  double off = -1, fade = 0;  // when it was released, and over how long it fades
};

struct Input {
  std::string key;
  int status = 0;  // running status
  std::vector<int> data;
};

struct Engine {
  Patch patch = newPatch();
  std::vector<Patch> undo, redo;
  int maps[CONTROLS] = {-1, -1, -1, -1, -1, -1};
  double settleLimit = 2, scan = 0;
  Name place;
  TableP synthesized;
  // What the last keep or start wrote, and the tables it names by hash.
  std::string kept;
  std::map<std::string, TableP> keptTables;
  int rate = 0;  // the output's, 0 while it is stopped
  std::vector<Voice> voices;
  std::optional<Voice> preview;
  std::vector<Input> inputs;
};

std::mutex guard;
Engine e;

// --- JSON --------------------------------------------------------------------------------

std::string num(double v) {
  char b[32];
  return std::string(b, std::to_chars(b, b + sizeof b, v).ptr);
}

std::string quote(const Name& v) {
  if (!v) return "null";
  std::string o = "\"";
  for (unsigned char ch : *v) {
    if (ch == '"' || ch == '\\') o += '\\';
    if (ch >= 0x20) {
      o += char(ch);
      continue;
    }
    char b[8];
    snprintf(b, sizeof b, "\\u%04x", ch);
    o += b;
  }
  return o + '"';
}

template <int n>
std::string values(const Range (&r)[n], const double* c) {
  std::string o = "{";
  for (int i = 0; i < n; i++) o += (i ? ",\"" : "\"") + std::string(r[i].name) + "\":" + num(c[i]);
  return o + "}";
}

std::string session() {
  const Patch& p = e.patch;
  std::string o = "{\"name\":" + quote(p.name) + ",\"place\":" + quote(e.place) + ",\"oscillators\":[";
  for (int i = 0; i < 2; i++)
    o += std::string(i ? "," : "") + "{\"name\":" + quote(p.osc[i].name) +
         ",\"frames\":" + std::to_string(frames(p.osc[i].table)) + "}";
  o += "],\"controls\":" + values(CONTROL, p.c) + ",\"selects\":{\"combine\":\"" +
       (p.multiply ? "multiply" : "add") + "\"},\"envelopes\":[";
  for (size_t i = 0; i < p.envelopes.size(); i++) {
    const Envelope& v = p.envelopes[i];
    o += std::string(i ? "," : "") + "{\"target\":" + quote(v.target < 0 ? Name() : CONTROL[v.target].name) +
         ",\"shape\":\"" + (v.exponential ? "exponential" : "linear") +
         "\",\"controls\":" + values(ENVELOPE_CONTROL, v.c) + ",\"points\":[";
    for (size_t k = 0; k < v.points.size(); k++) o += (k ? "," : "") + num(v.points[k]);
    o += "]}";
  }
  o += "],\"maps\":{";
  bool first = true;
  for (int i = 0; i < CONTROLS; i++)
    if (e.maps[i] >= 0) {
      o += std::string(first ? "\"" : ",\"") + CONTROL[i].name + "\":" + std::to_string(e.maps[i]);
      first = false;
    }
  o += "},\"settleLimit\":" + num(e.settleLimit) + ",\"scan\":" + num(e.scan) + ",\"table\":" +
       (e.synthesized ? "{\"frames\":" + std::to_string(frames(e.synthesized)) + "}" : "null") +
       ",\"undo\":" + (e.undo.empty() ? "false" : "true") + ",\"redo\":" + (e.redo.empty() ? "false" : "true");
  return o + "}";
}

std::string edited() { return "{\"ok\":true,\"session\":" + session() + "}"; }

double hertz(int key) { return 440 * std::pow(2.0, (key - 69) / 12.0); }

std::string sound() {
  std::string o = std::string("{\"output\":") + (e.rate ? "true" : "false") +
                  ",\"rate\":" + (e.rate ? std::to_string(e.rate) : "null") + ",\"notes\":[";
  for (size_t i = 0; i < e.voices.size(); i++) o += (i ? "," : "") + std::to_string(e.voices[i].key);
  o += "],\"playing\":" + (e.preview ? std::to_string(e.preview->key) : "null") + ",\"inputs\":[";
  for (size_t i = 0; i < e.inputs.size(); i++) o += (i ? "," : "") + quote(e.inputs[i].key);
  return o + "]}";
}

// --- checks and edits --------------------------------------------------------------------

double checked(double v) {
  if (!std::isfinite(v)) fail("INPUT", "The number is not finite.");
  return v;
}

template <int n>
int named(const Range (&r)[n], const Name& name, const char* what) {
  for (int i = 0; i < n; i++)
    if (name && *name == r[i].name) return i;
  fail("INPUT", std::string("There is no ") + what + " " + quote(name) + ".");
}

int oscillator(int osc) {
  if (osc < 1 || osc > 2) fail("INPUT", "There is no oscillator " + std::to_string(osc) + ".");
  return osc - 1;
}

Envelope& envelopeNumbered(int n) {
  if (n < 1 || size_t(n) > e.patch.envelopes.size()) fail("INPUT", "There is no envelope " + std::to_string(n) + ".");
  return e.patch.envelopes[n - 1];
}

void checkpoint() {
  e.undo.push_back(e.patch);
  if (e.undo.size() > UNDO) e.undo.erase(e.undo.begin());
  e.redo.clear();
}

// The patch swapped with the top of one stack, and put on the other.
std::string swapped(std::vector<Patch>& from, std::vector<Patch>& to, const char* what) {
  if (from.empty()) fail("EMPTY", std::string("There is nothing to ") + what + ".");
  to.push_back(std::move(e.patch));
  e.patch = std::move(from.back());
  from.pop_back();
  return edited();
}

// Turning adds whole steps; rounding drops what floating point adds to them.
double turned(double v, double steps, const Range& r) {
  return std::clamp(std::round((v + checked(steps) * r.step) * 1e9) / 1e9, r.lo, r.hi);
}

// The file's name less its extension.
Name stem(const Name& name) {
  if (!name) return name;
  size_t dot = name->rfind('.');
  return dot == std::string::npos || dot == 0 ? *name : name->substr(0, dot);
}

// --- files -------------------------------------------------------------------------------

// Closes the descriptor it was handed, whatever happens.
struct Fd {
  int fd;
  ~Fd() {
    if (fd >= 0) close(fd);
  }
};

std::string readAll(int fd) {
  std::string data;
  char b[65536];
  for (ssize_t n; (n = ::read(fd, b, sizeof b)) != 0;) {
    if (n < 0) fail("IO", std::string("The file could not be read: ") + strerror(errno) + ".");
    data.append(b, n);
  }
  return data;
}

void writeAll(int fd, const std::string& data) {
  for (size_t at = 0; at < data.size();) {
    ssize_t n = ::write(fd, data.data() + at, data.size() - at);
    if (n < 0) fail("IO", std::string("The file could not be written: ") + strerror(errno) + ".");
    at += n;
  }
}

uint32_t le(const std::string& d, size_t at, int bytes) {
  uint32_t v = 0;
  for (int i = bytes - 1; i >= 0; i--) v = v << 8 | uint8_t(d[at + i]);
  return v;
}

void put(std::string& o, uint32_t v, int bytes) {
  for (int i = 0; i < bytes; i++) o += char(v >> (8 * i));
}

std::string floats(const std::vector<float>& s) {
  return std::string(reinterpret_cast<const char*>(s.data()), s.size() * sizeof(float));
}

std::vector<float> samples(const std::string& d, size_t at, size_t count) {
  std::vector<float> s(count);
  memcpy(s.data(), d.data() + at, count * sizeof(float));
  return s;
}

// A RIFF WAVE file's first channel, 16-bit PCM or 32-bit float, made into whole frames.
std::vector<float> wave(const std::string& d) {
  if (d.size() < 12 || d.compare(0, 4, "RIFF") || d.compare(8, 4, "WAVE"))
    fail("FORMAT", "The file is not a WAV file.");
  int format = 0, channels = 0, bits = 0;
  size_t data = 0, size = 0;
  for (size_t at = 12; at + 8 <= d.size();) {
    size_t length = le(d, at + 4, 4), body = at + 8;
    if (!d.compare(at, 4, "fmt ") && length >= 16 && body + 16 <= d.size()) {
      format = le(d, body, 2), channels = le(d, body + 2, 2), bits = le(d, body + 14, 2);
    } else if (!d.compare(at, 4, "data")) {
      data = body, size = std::min(length, d.size() - body);
    }
    at = body + length + (length & 1);
  }
  if (!((format == 1 && bits == 16) || (format == 3 && bits == 32)) || channels < 1 || !data)
    fail("FORMAT", "The WAV file is not 16-bit PCM or 32-bit float.");
  size_t step = size_t(channels) * bits / 8, count = size / step;
  if (!count) fail("FORMAT", "The WAV file holds no samples.");
  std::vector<float> in(count);
  for (size_t i = 0; i < count; i++) {
    size_t at = data + i * step;
    if (bits == 16) in[i] = int16_t(le(d, at, 2)) / 32768.0f;
    else memcpy(&in[i], d.data() + at, sizeof(float));
  }
  if (count >= N) {
    in.resize(std::min<size_t>(count / N, MAX_FRAMES) * N);
    return in;
  }
  // Too short for a frame: stretched over one.
  std::vector<float> s(N);
  for (int i = 0; i < N; i++) {
    double x = double(i) * (count - 1) / (N - 1);
    size_t k = std::min(size_t(x), count - 1), k1 = std::min(k + 1, count - 1);
    s[i] = float(in[k] + (in[k1] - in[k]) * (x - k));
  }
  return s;
}

// The text that patch files and the kept session are made of: numbers, and strings with their
// length before them, so that any name fits.
struct Writer {
  std::string s;
  void number(double v) { s += num(v) + ' '; }
  void text(const Name& v) { s += v ? std::to_string(v->size()) + ':' + *v + ' ' : std::string("- "); }
};

struct Reader {
  const std::string& s;
  size_t at;
  [[noreturn]] void bad() { fail("FORMAT", "The file is not a patch."); }
  void space() {
    while (at < s.size() && (s[at] == ' ' || s[at] == '\n')) at++;
  }
  double number() {
    space();
    size_t end = s.find_first_of(" \n", at);
    if (end == std::string::npos) bad();
    std::string t = s.substr(at, end - at);
    char* stop;
    double v = strtod(t.c_str(), &stop);
    if (t.empty() || *stop || !std::isfinite(v)) bad();
    at = end;
    return v;
  }
  double within(double lo, double hi) {
    double v = number();
    if (v < lo || v > hi) bad();
    return v;
  }
  int whole(int lo, int hi) {
    double v = within(lo, hi);
    if (v != int(v)) bad();
    return int(v);
  }
  Name text() {
    space();
    if (at < s.size() && s[at] == '-') return at++, Name();
    size_t colon = s.find(':', at);
    if (colon == std::string::npos || colon == at || colon - at > 9) bad();
    for (size_t i = at; i < colon; i++)
      if (s[i] < '0' || s[i] > '9') bad();
    size_t length = std::stoul(s.substr(at, colon - at));
    if (colon + 1 + length > s.size()) bad();
    at = colon + 1 + length;
    return s.substr(colon + 1, length);
  }
};

// Points in pairs, times rising from 0, values 0..1.
bool drawable(const std::vector<double>& q) {
  if (q.empty() || q.size() % 2) return false;
  for (size_t i = 0; i < q.size(); i += 2)
    if (!std::isfinite(q[i]) || !std::isfinite(q[i + 1]) || q[i] < 0 || q[i + 1] < 0 || q[i + 1] > 1 ||
        (i && q[i] <= q[i - 2]))
      return false;
  return true;
}

template <class T>
void writePatch(Writer& w, const Patch& p, T tableRef) {
  w.text(p.name);
  for (const Osc& o : p.osc) {
    w.text(o.name);
    tableRef(o.table);
  }
  for (double v : p.c) w.number(v);
  w.number(p.multiply);
  w.number(p.envelopes.size());
  for (const Envelope& v : p.envelopes) {
    w.number(v.target);
    w.number(v.exponential);
    for (double c : v.c) w.number(c);
    w.number(v.points.size());
    for (double x : v.points) w.number(x);
  }
}

template <class T>
Patch readPatch(Reader& r, T tableRef) {
  Patch p;
  p.name = r.text();
  for (Osc& o : p.osc) {
    o.name = r.text();
    o.table = tableRef();
  }
  for (int i = 0; i < CONTROLS; i++) p.c[i] = r.within(CONTROL[i].lo, CONTROL[i].hi);
  p.multiply = r.whole(0, 1);
  p.envelopes.resize(r.whole(0, 10000));
  for (Envelope& v : p.envelopes) {
    v.target = r.whole(-1, CONTROLS - 1);
    v.exponential = r.whole(0, 1);
    for (int i = 0; i < ENVELOPE_CONTROLS; i++) v.c[i] = r.within(ENVELOPE_CONTROL[i].lo, ENVELOPE_CONTROL[i].hi);
    v.points.resize(r.whole(0, 1000000));
    for (double& x : v.points) x = r.number();
    if (!v.points.empty() && !drawable(v.points)) r.bad();
  }
  return p;
}

const std::string VOICE = "silicium-voice 1\n", SESSION = "silicium-session 1\n";

// A patch file: the text header, then each oscillator's samples.
std::string patchFile(const Patch& p) {
  Writer w{VOICE};
  std::string raw;
  writePatch(w, p, [&](const TableP& t) {
    w.number(frames(t));
    if (t) raw += floats(t->s);
  });
  return w.s + '\n' + raw;
}

Patch readPatchFile(const std::string& d) {
  Reader r{d, VOICE.size()};
  if (d.compare(0, VOICE.size(), VOICE)) r.bad();
  std::vector<int> counts;
  Patch p = readPatch(r, [&] {
    counts.push_back(r.whole(0, MAX_FRAMES));
    return TableP();
  });
  size_t raw = size_t(counts[0] + counts[1]) * N * sizeof(float);
  if (d.size() < r.at + raw) r.bad();
  size_t at = d.size() - raw;
  for (int k = 0; k < 2; k++) {
    p.osc[k].table = table(samples(d, at, size_t(counts[k]) * N));
    at += size_t(counts[k]) * N * sizeof(float);
  }
  return p;
}

// The session as it is kept: everything but the sound, tables by hash.
std::string keptBytes(std::map<std::string, TableP>& tables) {
  Writer w{SESSION};
  auto ref = [&](const TableP& t) {
    w.text(t ? Name(t->hash) : Name());
    if (t) tables[t->hash] = t;
  };
  w.number(e.settleLimit);
  w.number(e.scan);
  w.text(e.place);
  for (int code : e.maps) w.number(code);
  ref(e.synthesized);
  writePatch(w, e.patch, ref);
  for (auto* stack : {&e.undo, &e.redo}) {
    w.number(stack->size());
    for (const Patch& p : *stack) writePatch(w, p, ref);
  }
  return w.s;
}

void start(const std::string& d, const std::map<std::string, std::string>& given) {
  Reader r{d, SESSION.size()};
  if (d.compare(0, SESSION.size(), SESSION)) r.bad();
  Engine k;
  // A table nobody handed in is left silent.
  auto ref = [&] {
    Name hash = r.text();
    auto found = hash ? given.find(*hash) : given.end();
    if (found == given.end() || found->second.size() % (N * sizeof(float)) ||
        found->second.size() > MAX_FRAMES * N * sizeof(float))
      return TableP();
    return table(samples(found->second, 0, found->second.size() / sizeof(float)));
  };
  k.settleLimit = r.within(FRAME_TIME, MAX_FRAMES * FRAME_TIME);
  k.scan = r.within(0, 1);
  k.place = r.text();
  for (int& code : k.maps) code = r.whole(-1, 127);
  k.synthesized = ref();
  k.patch = readPatch(r, ref);
  for (auto* stack : {&k.undo, &k.redo}) {
    stack->resize(r.whole(0, UNDO));
    for (Patch& p : *stack) p = readPatch(r, ref);
  }
  e = std::move(k);
}

// --- sound -------------------------------------------------------------------------------

// The longest release among aimed envelopes, at least 5 ms.
double fadeTime() {
  double fade = 0.005;
  for (const Envelope& v : e.patch.envelopes)
    if (v.target >= 0) fade = std::max(fade, v.c[RELEASE]);
  return fade;
}

void noteOn(int key, const std::string& source) {
  e.voices.erase(std::remove_if(e.voices.begin(), e.voices.end(), [&](const Voice& v) { return v.key == key; }),
                 e.voices.end());
  e.voices.push_back(Voice{key, source});
}

template <class T>
void release(T which) {
  for (Voice& v : e.voices)
    if (v.off < 0 && which(v)) v.off = v.t, v.fade = fadeTime();
}

void pull(float* out, int n) {
  std::fill(out, out + n, 0.0f);
  if (!e.rate) return;
  double dt = 1.0 / e.rate;
  for (Voice& v : e.voices) {
    double c[CONTROLS];
    controlsAt(e.patch, v.t, v.off, c);
    double step = hertz(v.key) * dt;
    for (int i = 0; i < n; i++) {
      double gain = v.off < 0 ? 1 : 1 - (v.t - v.off) / v.fade;
      if (gain <= 0) break;
      out[i] += float(c[VOLUME] * gain * sample(e.patch, c, v.phase));
      v.phase += step;
      v.phase -= std::floor(v.phase);
      v.t += dt;
    }
  }
  e.voices.erase(std::remove_if(e.voices.begin(), e.voices.end(),
                                [](const Voice& v) { return v.off >= 0 && v.t - v.off >= v.fade; }),
                 e.voices.end());
  if (!e.preview) return;
  Voice& v = *e.preview;
  double step = hertz(v.key) * dt;
  for (int i = 0; i < n; i++) {
    out[i] += float(read(e.synthesized, e.scan, v.phase));
    v.phase += step;
    v.phase -= std::floor(v.phase);
  }
}

// Maps a control to a controller, which no other control keeps: one control to a number.
void map(int control, int code) {
  for (int& m : e.maps)
    if (m == code) m = -1;
  e.maps[control] = code;
}

// The control mapped to a controller moves to value / 127 of its range.
void moveMapped(int first, int second) {
  for (int i = 0; i < CONTROLS; i++)
    if (e.maps[i] == first) {
      e.patch.c[i] = CONTROL[i].lo + (CONTROL[i].hi - CONTROL[i].lo) * second / 127;
      return;
    }
  fail("INPUT", "No control is mapped to controller " + std::to_string(first) + ".");
}

std::vector<std::string> heard(Input& in, const std::string& bytes, bool sounding) {
  std::vector<std::string> told;
  for (unsigned char b : bytes) {
    if (b >= 0xF8) continue;  // real-time messages leave the running status alone
    if (b >= 0x80) {
      // A system message ends the running status; its data is not ours.
      in.status = b < 0xF0 ? b : 0;
      in.data.clear();
      continue;
    }
    if (!in.status) continue;
    in.data.push_back(b);
    int type = in.status & 0xF0;
    if (in.data.size() < (type == 0xC0 || type == 0xD0 ? 1u : 2u)) continue;
    int first = in.data[0], second = in.data.size() > 1 ? in.data[1] : 0;
    in.data.clear();
    if (type == 0x90 && second > 0) {
      if (sounding) noteOn(first, in.key);
    } else if (type == 0x80 || type == 0x90) {
      release([&](const Voice& v) { return v.key == first; });
    } else if (type == 0xB0) {
      try {
        moveMapped(first, second);
        told.push_back("{\"session\":" + session() + "}");
      } catch (const Fail&) {
        told.push_back("{\"heard\":{\"first\":" + std::to_string(first) + ",\"second\":" +
                       std::to_string(second) + "}}");
      }
    }
  }
  return told;
}

// --- JNI ---------------------------------------------------------------------------------

Name text(JNIEnv* env, jstring s) {
  if (!s) return Name();
  const char* c = env->GetStringUTFChars(s, nullptr);
  std::string t(c);
  env->ReleaseStringUTFChars(s, c);
  return t;
}

jstring jtext(JNIEnv* env, const std::string& s) { return env->NewStringUTF(s.c_str()); }

// Runs a call under the lock; a Fail becomes the failure reply, having changed nothing.
template <class F>
jstring reply(JNIEnv* env, F call) {
  std::string out;
  {
    std::lock_guard<std::mutex> hold(guard);
    try {
      out = call();
    } catch (const Fail& f) {
      out = "{\"ok\":false,\"code\":\"" + f.code + "\",\"message\":" + quote(f.message) + "}";
    }
  }
  return jtext(env, out);
}

std::string bytes(JNIEnv* env, jbyteArray a) {
  std::string s(a ? env->GetArrayLength(a) : 0, '\0');
  if (a) env->GetByteArrayRegion(a, 0, s.size(), reinterpret_cast<jbyte*>(s.data()));
  return s;
}

jbyteArray jbytes(JNIEnv* env, const std::string& s) {
  jbyteArray a = env->NewByteArray(s.size());
  env->SetByteArrayRegion(a, 0, s.size(), reinterpret_cast<const jbyte*>(s.data()));
  return a;
}

jobjectArray jtexts(JNIEnv* env, const std::vector<std::string>& all) {
  jobjectArray a = env->NewObjectArray(all.size(), env->FindClass("java/lang/String"), nullptr);
  for (size_t i = 0; i < all.size(); i++) env->SetObjectArrayElement(a, i, jtext(env, all[i]));
  return a;
}

}  // namespace

#define TABLE(type, name, ...) \
  extern "C" JNIEXPORT type JNICALL Java_com_milavan_wavetablegen_TablePlugin_##name(JNIEnv* env, jclass, ##__VA_ARGS__)
#define SYNTH(type, name, ...) \
  extern "C" JNIEXPORT type JNICALL Java_com_milavan_wavetablegen_SynthPlugin_##name(JNIEnv* env, jclass, ##__VA_ARGS__)

// --- TablePlugin -------------------------------------------------------------------------

TABLE(jstring, nativeState) { return reply(env, edited); }

TABLE(jstring, nativeNotes) {
  return reply(env, [] {
    const char* names[] = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    std::string o = "{\"ok\":true,\"notes\":[";
    for (int key = 21; key <= 108; key++)
      o += std::string(key > 21 ? "," : "") + "{\"key\":" + std::to_string(key) + ",\"name\":\"" + names[key % 12] +
           std::to_string(key / 12 - 1) + "\",\"hertz\":" + num(hertz(key)) + "}";
    return o + "]}";
  });
}

TABLE(jstring, nativeSave, jint fd) {
  return reply(env, [&] {
    Fd hold{fd};
    if (!e.synthesized) fail("EMPTY", "There is no synthesized table to save yet.");
    std::string raw = floats(e.synthesized->s), o = "RIFF";
    put(o, 36 + raw.size(), 4);
    o += "WAVEfmt ";
    put(o, 16, 4), put(o, 3, 2), put(o, 1, 2), put(o, RATE, 4), put(o, RATE * 4, 4), put(o, 4, 2), put(o, 32, 2);
    o += "data";
    put(o, raw.size(), 4);
    writeAll(fd, o + raw);
    return std::string("{\"ok\":true}");
  });
}

TABLE(jstring, nativeDocumentName, jstring name, jstring extension) {
  std::string base = stem(text(env, name)).value_or("");
  if (base.find_first_not_of(" \t\r\n") == std::string::npos) base = "Untitled";
  return jtext(env, base + text(env, extension).value_or(""));
}

TABLE(jstring, nativeSavedName, jstring name, jstring extension) {
  std::string n = text(env, name).value_or(""), x = text(env, extension).value_or("");
  if (n.size() >= x.size() && !n.compare(n.size() - x.size(), x.size(), x)) return jtext(env, n);
  size_t inside = n.find(x + ".");
  return jtext(env, inside != std::string::npos ? n.substr(0, inside + x.size()) : n + x);
}

// --- SynthPlugin: the session ------------------------------------------------------------

SYNTH(void, nativeStart, jbyteArray kept, jobjectArray names, jobjectArray tables) {
  std::map<std::string, std::string> given;
  for (jsize i = 0; names && i < env->GetArrayLength(names); i++)
    given[text(env, (jstring)env->GetObjectArrayElement(names, i)).value_or("")] =
        bytes(env, (jbyteArray)env->GetObjectArrayElement(tables, i));
  std::string d = bytes(env, kept);
  std::lock_guard<std::mutex> hold(guard);
  try {
    start(d, given);
  } catch (const Fail&) {
    e = Engine();  // nothing kept, or nothing readable: a new session
  }
  e.kept = keptBytes(e.keptTables);
}

SYNTH(jbyteArray, nativeKeep) {
  std::lock_guard<std::mutex> hold(guard);
  std::map<std::string, TableP> tables;
  std::string now = keptBytes(tables);
  if (now == e.kept) return nullptr;
  e.kept = now;
  e.keptTables = tables;
  return jbytes(env, now);
}

SYNTH(jobjectArray, nativeKeptTables) {
  std::lock_guard<std::mutex> hold(guard);
  std::vector<std::string> hashes;
  for (auto& [hash, t] : e.keptTables) hashes.push_back(hash);
  return jtexts(env, hashes);
}

SYNTH(jbyteArray, nativeKeptTable, jstring hash) {
  std::lock_guard<std::mutex> hold(guard);
  auto found = e.keptTables.find(text(env, hash).value_or(""));
  return found == e.keptTables.end() ? nullptr : jbytes(env, floats(found->second->s));
}

SYNTH(jstring, nativePlace) {
  std::lock_guard<std::mutex> hold(guard);
  return e.place ? jtext(env, *e.place) : nullptr;
}

SYNTH(jstring, nativePlaced, jstring uri) {
  Name at = text(env, uri);
  return reply(env, [&] {
    e.place = at;
    return edited();
  });
}

SYNTH(jstring, nativeNewPatch) {
  return reply(env, [] {
    checkpoint();
    e.patch = newPatch();
    e.place.reset();
    return edited();
  });
}

SYNTH(jstring, nativeLoadPatch, jint fd, jstring name) {
  Name n = text(env, name);
  return reply(env, [&] {
    Fd hold{fd};
    Patch p = readPatchFile(readAll(fd));
    p.name = stem(n);
    checkpoint();
    e.patch = std::move(p);
    return edited();
  });
}

SYNTH(jstring, nativeSavePatch, jint fd, jstring name) {
  Name n = text(env, name);
  return reply(env, [&] {
    Fd hold{fd};
    writeAll(fd, patchFile(e.patch));
    e.patch.name = stem(n);
    return std::string("{\"ok\":true}");
  });
}

// --- tables and synthesis ----------------------------------------------------------------

SYNTH(jstring, nativeShape, jint osc, jint k) {
  return reply(env, [&] {
    int o = oscillator(osc);
    if (k < 0 || k > 3) fail("INPUT", "There is no shape " + std::to_string(k) + ".");
    checkpoint();
    e.patch.osc[o] = {SHAPES[k], shape(k)};
    return edited();
  });
}

SYNTH(jstring, nativeClearTable, jint osc) {
  return reply(env, [&] {
    int o = oscillator(osc);
    checkpoint();
    e.patch.osc[o] = Osc();
    return edited();
  });
}

SYNTH(jstring, nativePickTable, jint osc, jint fd, jstring name) {
  Name n = text(env, name);
  return reply(env, [&] {
    Fd hold{fd};
    int o = oscillator(osc);
    TableP t = table(wave(readAll(fd)));
    checkpoint();
    e.patch.osc[o] = {n.value_or("table"), t};
    return edited();
  });
}

SYNTH(jstring, nativeTablePicture, jint osc, jint width) {
  return reply(env, [&] {
    TableP t = e.synthesized;
    double scan = e.scan;
    if (osc != 0) {
      int o = oscillator(osc);
      t = e.patch.osc[o].table, scan = e.patch.c[o ? SCAN2 : SCAN1];
    } else if (!t) {
      fail("EMPTY", "There is no synthesized table yet.");
    }
    if (width < 1 || width > 4096) fail("INPUT", "The width must be 1 to 4096.");
    std::string o = "{\"ok\":true,\"picture\":[";
    for (int j = 0; j < width; j++) o += (j ? "," : "") + num(read(t, scan, double(j) / width));
    return o + "]}";
  });
}

SYNTH(jstring, nativeSettleLimit, jdouble limit) {
  return reply(env, [&] {
    e.settleLimit = std::clamp(checked(limit), FRAME_TIME, MAX_FRAMES * FRAME_TIME);
    return edited();
  });
}

SYNTH(jstring, nativeSynthesize) {
  return reply(env, [] {
    const Patch& p = e.patch;
    double until = 0;
    for (const Envelope& v : p.envelopes)
      if (v.target >= 0) until = std::max(until, settled(v));
    int limit = int(e.settleLimit / FRAME_TIME + 1e-9);
    int count = std::clamp(int(std::min(until / FRAME_TIME, double(MAX_FRAMES)) + 1e-9) + 1, 1, limit);
    std::vector<float> s(size_t(count) * N);
    double peak = 0, c[CONTROLS];
    for (int k = 0; k < count; k++) {
      controlsAt(p, k * FRAME_TIME, -1, c);
      for (int i = 0; i < N; i++) {
        double v = sample(p, c, double(i) / N);
        s[size_t(k) * N + i] = float(v);
        peak = std::max(peak, std::fabs(v));
      }
    }
    if (peak > 0)
      for (float& v : s) v = float(v / peak);
    e.synthesized = table(std::move(s));
    return edited();
  });
}

SYNTH(jstring, nativeScan, jdouble amount) {
  return reply(env, [&] {
    e.scan = std::clamp(checked(amount), 0.0, 1.0);
    return edited();
  });
}

// --- controls, maps and undo -------------------------------------------------------------

SYNTH(jstring, nativeSelect, jstring control, jstring option) {
  Name c = text(env, control), o = text(env, option);
  return reply(env, [&] {
    if (c != "combine") fail("INPUT", "There is no select " + quote(c) + ".");
    if (o != "add" && o != "multiply") fail("INPUT", "There is no option " + quote(o) + ".");
    e.patch.multiply = o == "multiply";
    return edited();
  });
}

SYNTH(jstring, nativeTurn, jstring control, jdouble steps) {
  Name c = text(env, control);
  return reply(env, [&] {
    int i = named(CONTROL, c, "control");
    e.patch.c[i] = turned(e.patch.c[i], steps, CONTROL[i]);
    return edited();
  });
}

SYNTH(jstring, nativeEnter, jstring control, jdouble amount) {
  Name c = text(env, control);
  return reply(env, [&] {
    int i = named(CONTROL, c, "control");
    e.patch.c[i] = std::clamp(checked(amount), CONTROL[i].lo, CONTROL[i].hi);
    return edited();
  });
}

SYNTH(jstring, nativeMap, jstring control, jint code) {
  Name c = text(env, control);
  return reply(env, [&] {
    int i = named(CONTROL, c, "control");
    if (code < 0 || code > 127) fail("INPUT", "A controller is 0 to 127.");
    map(i, code);
    return edited();
  });
}

SYNTH(jstring, nativeUnmap, jstring control) {
  Name c = text(env, control);
  return reply(env, [&] {
    e.maps[named(CONTROL, c, "control")] = -1;
    return edited();
  });
}

SYNTH(jstring, nativeControl, jint first, jint second, jstring name) {
  Name c = text(env, name);
  return reply(env, [&] {
    if (first < 0 || first > 127 || second < 0 || second > 127) fail("INPUT", "A control change is 0 to 127.");
    int i = c ? named(CONTROL, c, "control") : -1;
    if (i >= 0) map(i, first);
    moveMapped(first, second);
    return edited();
  });
}

SYNTH(jstring, nativeCheckpoint) {
  return reply(env, [] {
    checkpoint();
    return edited();
  });
}

SYNTH(jstring, nativeUndo) {
  return reply(env, [] { return swapped(e.undo, e.redo, "undo"); });
}

SYNTH(jstring, nativeRedo) {
  return reply(env, [] { return swapped(e.redo, e.undo, "redo"); });
}

// --- envelopes ---------------------------------------------------------------------------

SYNTH(jstring, nativeAddEnvelope) {
  return reply(env, [] {
    checkpoint();
    e.patch.envelopes.emplace_back();
    return edited();
  });
}

SYNTH(jstring, nativeRemoveEnvelope, jint n) {
  return reply(env, [&] {
    envelopeNumbered(n);
    checkpoint();
    e.patch.envelopes.erase(e.patch.envelopes.begin() + (n - 1));
    return edited();
  });
}

SYNTH(jstring, nativeAimEnvelope, jint n, jstring target) {
  Name t = text(env, target);
  return reply(env, [&] {
    Envelope& v = envelopeNumbered(n);
    v.target = t ? named(CONTROL, t, "control") : -1;
    return edited();
  });
}

SYNTH(jstring, nativeShapeEnvelope, jint n, jstring shape) {
  Name s = text(env, shape);
  return reply(env, [&] {
    Envelope& v = envelopeNumbered(n);
    if (s != "linear" && s != "exponential") fail("INPUT", "There is no envelope shape " + quote(s) + ".");
    v.exponential = s == "exponential";
    return edited();
  });
}

SYNTH(jstring, nativeTurnEnvelope, jint n, jstring control, jdouble steps) {
  Name c = text(env, control);
  return reply(env, [&] {
    Envelope& v = envelopeNumbered(n);
    int i = named(ENVELOPE_CONTROL, c, "envelope control");
    v.c[i] = turned(v.c[i], steps, ENVELOPE_CONTROL[i]);
    return edited();
  });
}

SYNTH(jstring, nativeEnterEnvelope, jint n, jstring control, jdouble amount) {
  Name c = text(env, control);
  return reply(env, [&] {
    Envelope& v = envelopeNumbered(n);
    int i = named(ENVELOPE_CONTROL, c, "envelope control");
    v.c[i] = std::clamp(checked(amount), ENVELOPE_CONTROL[i].lo, ENVELOPE_CONTROL[i].hi);
    return edited();
  });
}

SYNTH(jstring, nativeDrawEnvelope, jint n, jdoubleArray points) {
  std::vector<double> q(points ? env->GetArrayLength(points) : 0);
  if (points) env->GetDoubleArrayRegion(points, 0, q.size(), q.data());
  return reply(env, [&] {
    Envelope& v = envelopeNumbered(n);
    if (!drawable(q)) fail("INPUT", "Points come in pairs, times rising from 0 and values 0 to 1.");
    v.points = q;
    return edited();
  });
}

SYNTH(jstring, nativeClearEnvelope, jint n) {
  return reply(env, [&] {
    envelopeNumbered(n).points.clear();
    return edited();
  });
}

// --- sound and MIDI ----------------------------------------------------------------------

SYNTH(void, nativeBeginOutput, jint rate) {
  std::lock_guard<std::mutex> hold(guard);
  e.rate = rate > 0 ? rate : RATE;
}

SYNTH(void, nativeEndOutput) {
  std::lock_guard<std::mutex> hold(guard);
  e.rate = 0;
  e.voices.clear();
  e.preview.reset();
}

SYNTH(void, nativePull, jfloatArray block, jint count) {
  std::vector<float> out(std::max(0, std::min<int>(count, env->GetArrayLength(block))));
  {
    std::lock_guard<std::mutex> hold(guard);
    pull(out.data(), out.size());
  }
  env->SetFloatArrayRegion(block, 0, out.size(), out.data());
}

SYNTH(jstring, nativeSound) { return reply(env, sound); }

SYNTH(jstring, nativeNoteOn, jint key) {
  return reply(env, [&] {
    if (key >= 0 && key <= 127) noteOn(key, "");
    return sound();
  });
}

SYNTH(jstring, nativeNoteOff, jint key) {
  return reply(env, [&] {
    release([&](const Voice& v) { return v.key == key; });
    return sound();
  });
}

SYNTH(jstring, nativePlay, jint key) {
  return reply(env, [&] {
    if (e.synthesized && key >= 0 && key <= 127) e.preview = Voice{key};
    return sound();
  });
}

SYNTH(jstring, nativeStopPlay) {
  return reply(env, [] {
    e.preview.reset();
    return sound();
  });
}

SYNTH(void, nativeKeysOff) {
  std::lock_guard<std::mutex> hold(guard);
  release([](const Voice&) { return true; });
  e.preview.reset();
}

SYNTH(void, nativeMidiConnect, jstring key) {
  Name k = text(env, key);
  std::lock_guard<std::mutex> hold(guard);
  e.inputs.push_back(Input{k.value_or("")});
}

SYNTH(void, nativeMidiDisconnect, jstring key) {
  std::string k = text(env, key).value_or("");
  std::lock_guard<std::mutex> hold(guard);
  e.inputs.erase(std::remove_if(e.inputs.begin(), e.inputs.end(), [&](const Input& in) { return in.key == k; }),
                 e.inputs.end());
  release([&](const Voice& v) { return v.source == k; });
}

SYNTH(jobjectArray, nativeMidiHeard, jstring key, jbyteArray message, jboolean sounding) {
  std::string k = text(env, key).value_or(""), b = bytes(env, message);
  std::vector<std::string> told;
  {
    std::lock_guard<std::mutex> hold(guard);
    for (Input& in : e.inputs)
      if (in.key == k) told = heard(in, b, sounding);
  }
  return jtexts(env, told);
}
