/*
 * Stand-in for hidapi with one plain HID signature pad behind it (no real pad is here). Built as
 * libhidapi-hidraw.so, it is loaded instead of the system's hidapi when jna.library.path points at
 * its folder. It exports the hidapi functions that the purejavahidapi layer calls through
 * LibHidApi.
 *
 * The pad is attached when the environment variable PAD_INPUT names a file; README.md describes the
 * file. It answers the feature reports that MacLinuxSignapplet sends, laid out as that code reads
 * them, and while capturing sends input reports: a pen sample and a chunk of the RLE-compressed
 * bitmap of the strokes. Its product ids 0x0ce1 and 0x0d01 also answer the SSP messages. The pad
 * makes an RSA key pair when it is opened; its crypto goes through OpenSSL's libcrypto.
 *
 * Build: gcc -shared -fPIC -o libhidapi-hidraw.so hidapi.c -lcrypto -lpthread
 */
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <wchar.h>

#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

struct hid_device_info {
    char *path;
    unsigned short vendor_id;
    unsigned short product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string;
    wchar_t *product_string;
    unsigned short usage_page;
    unsigned short usage;
    int interface_number;
    struct hid_device_info *next;
};

typedef struct hid_device_ { int unused; } hid_device;

#define PATH "stand-in-pad"
#define VENDOR_ID 0x22c9
#define WIDTH 400 /* the pen area: display pixels of the pad */
#define HEIGHT 200
#define BITMAP (WIDTH * (HEIGHT / 8))
#define CHUNK 40 /* RLE bytes a report, ending before byte 61 */
#define QUEUE 1024
#define PRESSURE 512
#define PAUSE_MS 15
#define BUTTON_PAUSE_MS 100
#define START_MS 1000 /* a person starts to sign a moment after the pad shows the field */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;

static struct {
    hid_device *latest; /* input reports go to the handle opened last */
    char serial[64];
    int product;
    int unplugged;
    int mode, drawing, capture; /* capture counts the captures: a replay runs while its own lasts */
    unsigned char bitmap[BITMAP];
    int frame_at;
    unsigned char queue[QUEUE][64];
    int head, count;
    unsigned char reply[64];
    unsigned char ssp[512];
    int ssp_len, ssp_ready;
    unsigned char ssp_reply[64];
    int sign_button, hash_button, user_input, hash_run;
    unsigned char final_hash[64];
    int final_len;
    unsigned char *signed_hash;
    int signed_len;
    unsigned char *ram;
    int ram_len;
    EVP_PKEY *key;
} pad;

static void sleep_ms(int ms) {
    struct timespec t = {ms / 1000, (ms % 1000) * 1000000L};
    nanosleep(&t, NULL);
}

static int durasign(void) {
    return pad.product == 0x0ce1 || pad.product == 0x0d01;
}

/* The lines of one section of the input, '#' comments and blank lines left out. */
static int read_section(const char *section, char lines[][512], int max) {
    const char *name = getenv("PAD_INPUT");
    FILE *file = name ? fopen(name, "r") : NULL;
    char line[512], current[64] = "";
    int n = 0;
    if (!file) return -1;
    while (fgets(line, sizeof line, file)) {
        char *hash = strchr(line, '#'), *start = line, *end;
        if (hash) *hash = 0;
        while (*start == ' ' || *start == '\t') start++;
        end = start + strlen(start);
        while (end > start && (end[-1] == '\n' || end[-1] == '\r' || end[-1] == ' ' || end[-1] == '\t')) *--end = 0;
        if (!*start) continue;
        if (*start == '[' && end[-1] == ']') {
            snprintf(current, sizeof current, "%.*s", (int) (end - start - 2), start + 1);
        } else if (!strcmp(current, section) && n < max) {
            snprintf(lines[n++], 512, "%s", start);
        }
    }
    fclose(file);
    return n;
}

/* Reads [pad]: serial and product. 0 when no pad is attached. */
static int read_pad(char *serial, size_t size, int *product) {
    char lines[32][512];
    int n = read_section("pad", lines, 32);
    snprintf(serial, size, "SO-0000");
    *product = 0x0c01;
    for (int k = 0; k < n; k++) {
        char *value = strchr(lines[k], '=');
        if (!value) continue;
        *value++ = 0;
        while (*value == ' ') value++;
        if (!strncmp(lines[k], "serial", 6)) snprintf(serial, size, "%s", value);
        if (!strncmp(lines[k], "product", 7)) *product = (int) strtol(value, NULL, 16);
    }
    return n >= 0;
}

static int button_code(const char *kind, const char **names, const int *codes, int count) {
    for (int k = 0; k < count; k++) if (!strcmp(kind, names[k])) return codes[k];
    return 0;
}

/* ---- the bitmap and the input reports ---- */

static void plot(int x, int y) {
    if (0 <= x && x < WIDTH && 0 <= y && y < HEIGHT) pad.bitmap[(y / 8) * WIDTH + x] |= 1 << (y % 8);
}

static void line(int x0, int y0, int x1, int y1) {
    int dx = abs(x1 - x0), dy = -abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy;
    for (;;) {
        plot(x0, y0);
        if (x0 == x1 && y0 == y1) return;
        int e2 = 2 * err;
        if (e2 >= dy) { err += dy; x0 += sx; }
        if (e2 <= dx) { err += dx; y0 += sy; }
    }
}

/* The next chunk of the frame: zero bytes as runs of 0 and a count, the others as they are. */
static int rle_chunk(unsigned char *out) {
    int n = 0;
    while (pad.frame_at < BITMAP && n < CHUNK) {
        if (pad.bitmap[pad.frame_at]) {
            out[n++] = pad.bitmap[pad.frame_at++];
            continue;
        }
        if (n > CHUNK - 2) break;
        int run = 0;
        while (pad.frame_at < BITMAP && !pad.bitmap[pad.frame_at] && run < 255) { run++; pad.frame_at++; }
        out[n++] = 0;
        out[n++] = (unsigned char) run;
    }
    return n;
}

/* Queues a pen sample with the next chunk of the bitmap; a new frame starts at index 0. */
static void report(int x, int y, int pressure) {
    unsigned char *r;
    if (pad.count == QUEUE) { pad.head = (pad.head + 1) % QUEUE; pad.count--; }
    r = pad.queue[(pad.head + pad.count++) % QUEUE];
    memset(r, 0, 64);
    r[0] = x; r[1] = x >> 8; r[2] = y; r[3] = y >> 8;
    r[8] = pressure; r[9] = pressure >> 8;
    if (pad.frame_at >= BITMAP) pad.frame_at = 0;
    r[18] = pad.frame_at; r[19] = pad.frame_at >> 8;
    r[20] = rle_chunk(r + 21);
    if (pressure && durasign()) r[61] = 3;
    pthread_cond_broadcast(&arrived);
}

static int capturing(int own) {
    return own == pad.capture && pad.drawing && pad.mode == 0 && !pad.unplugged;
}

/* Replays [sign], then sends pen-up reports until drawing stops. */
static void *capture(void *arg) {
    static const char *names[] = {"Ok", "Repeat", "Cancel", "Next", "Prev"};
    static const int codes[] = {0xce, 0xcf, 0xd0, 0xca, 0xcb};
    int own = (int) (intptr_t) arg, x = 0, y = 0;
    char (*lines)[512] = malloc(256 * 512);
    int n = read_section("sign", lines, 256);
    sleep_ms(START_MS);
    for (int k = 0; k < n; k++) {
        char *word = strtok(lines[k], " \t");
        pthread_mutex_lock(&lock);
        int on = capturing(own);
        pthread_mutex_unlock(&lock);
        if (!on) break;
        if (!strcmp(word, "stroke")) {
            int first = 1;
            for (char *point; (point = strtok(NULL, " \t")); first = 0) {
                int px, py;
                if (sscanf(point, "%d,%d", &px, &py) != 2) continue;
                pthread_mutex_lock(&lock);
                if (first) plot(px, py); else line(x, y, px, py);
                x = px; y = py;
                if (capturing(own)) report(x, y, PRESSURE);
                pthread_mutex_unlock(&lock);
                sleep_ms(PAUSE_MS);
            }
        } else if (!strcmp(word, "button")) {
            char *kind = strtok(NULL, " \t");
            pthread_mutex_lock(&lock);
            if (capturing(own)) { /* first the whole frame of the strokes so far */
                pad.frame_at = BITMAP;
                do report(x, y, 0); while (pad.frame_at < BITMAP);
            }
            pad.sign_button = button_code(kind ? kind : "", names, codes, 5);
            pthread_mutex_unlock(&lock);
            sleep_ms(BUTTON_PAUSE_MS);
            continue;
        } else if (!strcmp(word, "unplug")) {
            pthread_mutex_lock(&lock);
            pad.unplugged = 1;
            pthread_cond_broadcast(&arrived);
            pthread_mutex_unlock(&lock);
            break;
        }
        pthread_mutex_lock(&lock);
        if (capturing(own)) report(x, y, 0);
        pthread_mutex_unlock(&lock);
    }
    free(lines);
    for (;;) {
        pthread_mutex_lock(&lock);
        int on = capturing(own);
        if (on) report(x, y, 0);
        pthread_mutex_unlock(&lock);
        if (!on) return NULL;
        sleep_ms(PAUSE_MS);
    }
}

/* ---- crypto ---- */

static void ram_set(unsigned char *bytes, int length) {
    free(pad.ram);
    pad.ram = bytes;
    pad.ram_len = length;
}

static unsigned char *der(X509 *certificate, int *length) {
    unsigned char *out = NULL;
    *length = i2d_X509(certificate, &out);
    return out;
}

static void copy_certificate(void) {
    X509 *c = X509_new();
    X509_NAME *name = X509_NAME_new();
    char cn[128];
    int length;
    snprintf(cn, sizeof cn, "Signature pad %s", pad.serial);
    X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_UTF8, (unsigned char *) cn, -1, -1, 0);
    X509_NAME_add_entry_by_txt(name, "serialNumber", MBSTRING_UTF8, (unsigned char *) pad.serial, -1, -1, 0);
    X509_set_version(c, 2);
    ASN1_INTEGER_set(X509_get_serialNumber(c), (long) time(NULL));
    X509_gmtime_adj(X509_getm_notBefore(c), 0);
    X509_gmtime_adj(X509_getm_notAfter(c), 365L * 24 * 3600);
    X509_set_subject_name(c, name);
    X509_set_issuer_name(c, name);
    X509_set_pubkey(c, pad.key);
    X509_sign(c, pad.key, EVP_sha256());
    unsigned char *bytes = der(c, &length);
    unsigned char *copy = malloc(length);
    memcpy(copy, bytes, length);
    ram_set(copy, length);
    OPENSSL_free(bytes);
    X509_NAME_free(name);
    X509_free(c);
}

static void copy_encrypted_aes_key(void) {
    unsigned char aes[32];
    size_t length = 0;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(pad.key, NULL);
    RAND_bytes(aes, sizeof aes);
    EVP_PKEY_encrypt_init(ctx);
    EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING);
    EVP_PKEY_encrypt(ctx, NULL, &length, aes, sizeof aes);
    unsigned char *out = malloc(length);
    EVP_PKEY_encrypt(ctx, out, &length, aes, sizeof aes);
    EVP_PKEY_CTX_free(ctx);
    ram_set(out, (int) length);
}

static void copy_notary_info(void) {
    unsigned char *key = NULL;
    int key_len = i2d_PUBKEY(pad.key, &key);
    char *text = malloc(256 + 4 * key_len);
    int n = sprintf(text, "serial=%s;product=0x%x;key=", pad.serial, pad.product);
    n += EVP_EncodeBlock((unsigned char *) text + n, key, key_len);
    OPENSSL_free(key);
    ram_set((unsigned char *) text, n);
}

/*
 * An RSA-PSS signature over the SHA-256 hash. Transfer RAM whose first byte is 0 reads as not
 * ready, so the pad signs anew until it is not: PSS signatures differ each time.
 */
static void sign_final_hash(void) {
    size_t length = 0;
    free(pad.signed_hash);
    pad.signed_hash = NULL;
    do {
        EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(pad.key, NULL);
        EVP_PKEY_sign_init(ctx);
        EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PSS_PADDING);
        EVP_PKEY_CTX_set_signature_md(ctx, EVP_sha256());
        EVP_PKEY_CTX_set_rsa_pss_saltlen(ctx, 32);
        EVP_PKEY_sign(ctx, NULL, &length, pad.final_hash, pad.final_len);
        free(pad.signed_hash);
        pad.signed_hash = malloc(length);
        EVP_PKEY_sign(ctx, pad.signed_hash, &length, pad.final_hash, pad.final_len);
        EVP_PKEY_CTX_free(ctx);
    } while (pad.signed_hash[0] == 0);
    pad.signed_len = (int) length;
}

/* Replays [hash] while the pad shows the final hash: Ok signs it. */
static void *confirm(void *arg) {
    static const char *names[] = {"Ok", "Repeat", "Cancel"};
    static const int codes[] = {1, 2, 3};
    int own = (int) (intptr_t) arg;
    char lines[64][512];
    int n = read_section("hash", lines, 64);
    for (int k = 0; k < n; k++) {
        char *word = strtok(lines[k], " \t"), *kind = strtok(NULL, " \t");
        pthread_mutex_lock(&lock);
        if (own != pad.hash_run || pad.unplugged) { pthread_mutex_unlock(&lock); return NULL; }
        if (!strcmp(word, "unplug")) {
            pad.unplugged = 1;
            pthread_cond_broadcast(&arrived);
        }
        if (!strcmp(word, "button") && kind) {
            int code = button_code(kind, names, codes, 3);
            if (code == 1) sign_final_hash();
            pad.user_input = pad.hash_button = code;
        }
        pthread_mutex_unlock(&lock);
        if (pad.user_input) return NULL;
        sleep_ms(BUTTON_PAUSE_MS);
    }
    return NULL;
}

static void start(void *(*activity)(void *), int own) {
    pthread_t thread;
    pthread_create(&thread, NULL, activity, (void *) (intptr_t) own);
    pthread_detach(thread);
}

/* ---- the SSP messages ---- */

static void ssp_answer(int component, const unsigned char *payload, int length) {
    unsigned char *r = pad.ssp_reply;
    memset(r, 0, 64);
    r[0] = 0xf9; r[1] = 0; r[2] = 0xaa; r[3] = 0x55; r[4] = 0x02;
    r[5] = component; r[6] = (length - 1) & 0xff; r[7] = (length - 1) >> 8;
    memcpy(r + 8, payload, length);
    pad.ssp_ready = 1;
}

static void ssp_message(int component, const unsigned char *m) {
    unsigned char p[16] = {m[0], 1};
    switch (m[0]) {
        case 0x10: /* component overview; of a component, its status: 0 is ready */
            if (component == 0) {
                p[2] = 3; p[3] = 0x01; p[4] = 0x03; p[5] = 0x0b; /* config is 1, the sign pad 2 */
                ssp_answer(component, p, 6);
            } else {
                ssp_answer(component, p, 6);
            }
            break;
        case 0x12: /* mode enumeration: signature (0x00) and signature confirmation (0x0d) */
            p[2] = 2; p[7] = 0x0d;
            ssp_answer(component, p, 11);
            break;
        case 0x14: /* configuration set */
            ssp_answer(component, p, 2);
            break;
        case 0x13: { /* mode message: the last button event, read once */
            int *button = m[2] == 0x12 ? &pad.sign_button : &pad.hash_button;
            p[4] = *button; p[5] = *button >> 8;
            *button = 0;
            ssp_answer(component, p, 8);
            break;
        }
        default:
            p[1] = 3;
            ssp_answer(component, p, 2);
    }
}

/* Gathers an SSP message from its chunks: 0xf8 each, then the message's bytes. */
static void ssp_chunk(const unsigned char *chunk, int length) {
    int needed = pad.ssp_len >= 6 ? 6 + (pad.ssp[4] | pad.ssp[5] << 8) + 1 : 0;
    if (!(pad.ssp_len > 0 && pad.ssp_len < needed)) pad.ssp_len = 0;
    if (pad.ssp_len + length - 1 > (int) sizeof pad.ssp) return;
    memcpy(pad.ssp + pad.ssp_len, chunk + 1, length - 1);
    pad.ssp_len += length - 1;
    needed = 6 + (pad.ssp[4] | pad.ssp[5] << 8) + 1;
    if (pad.ssp_len >= needed && durasign()) {
        ssp_message(pad.ssp[3], pad.ssp + 6);
        pad.ssp_len = 0;
    }
}

/* ---- the feature reports ---- */

static void feature(const unsigned char *f, int length) {
    unsigned char *r = pad.reply;
    memset(r, 0, 64);
    r[0] = f[0];
    switch (f[0]) {
        case 0x01: /* pad mode; 0 starts a capture */
            pad.mode = f[1];
            if (pad.mode == 0) {
                memset(pad.bitmap, 0, BITMAP);
                pad.frame_at = BITMAP;
                pad.count = 0;
                pad.drawing = 1;
                pad.sign_button = 0;
                start(capture, ++pad.capture);
            }
            break;
        case 0x02: /* drawing on or off */
            pad.drawing = f[1];
            break;
        case 0x11: /* firmware version, a big-endian int from byte 1 */
            r[4] = 4;
            break;
        case 0x12: /* bitmap size, little-endian */
            r[2] = WIDTH & 0xff; r[3] = WIDTH >> 8; r[4] = HEIGHT & 0xff; r[5] = HEIGHT >> 8;
            break;
        case 0x14: /* preliminary hash */
            break;
        case 0x15: /* final hash: the pad shows it and waits for a button */
            pad.final_len = f[4] < length - 6 ? f[4] : length - 6;
            memcpy(pad.final_hash, f + 6, pad.final_len);
            free(pad.signed_hash);
            pad.signed_hash = NULL;
            pad.user_input = pad.hash_button = 0;
            start(confirm, ++pad.hash_run);
            break;
        case 0x18: { /* transfer RAM from an offset: its length at 4, its bytes from 6 */
            int offset = f[2] | f[3] << 8, n = pad.ram_len - offset;
            n = n < 0 ? 0 : n > 58 ? 58 : n;
            r[4] = n;
            if (n) memcpy(r + 6, pad.ram + offset, n);
            break;
        }
        case 0x24: /* clear the transfer RAM */
            ram_set(NULL, 0);
            break;
        case 0x27: /* status: the mode at 11, opened at 18 */
            r[11] = pad.mode;
            r[18] = 1;
            break;
        case 0x38: /* copy data to the transfer RAM */
            if (f[1] == 0) copy_encrypted_aes_key();
            if (f[1] == 1) {
                unsigned char *copy = calloc(1, 256);
                if (pad.signed_hash) memcpy(copy, pad.signed_hash, pad.signed_len);
                ram_set(copy, pad.signed_hash ? pad.signed_len : 256);
            }
            if (f[1] == 3) copy_certificate();
            if (f[1] == 4) copy_notary_info();
            break;
        case 0x39: /* user input while the final hash is shown */
            r[2] = pad.user_input;
            break;
        case 0xf8:
            ssp_chunk(f, length);
            break;
        case 0xf9:
            if (pad.ssp_ready) {
                memcpy(r, pad.ssp_reply, 64);
                pad.ssp_ready = 0;
            } else {
                r[1] = 1; /* busy */
            }
            break;
    }
}

/* ---- the hidapi functions ---- */

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id) {
    char serial[64];
    int product;
    if (!read_pad(serial, sizeof serial, &product)) return NULL;
    if ((vendor_id && vendor_id != VENDOR_ID) || (product_id && product_id != product)) return NULL;
    struct hid_device_info *info = calloc(1, sizeof *info);
    info->path = strdup(PATH);
    info->vendor_id = VENDOR_ID;
    info->product_id = (unsigned short) product;
    info->serial_number = calloc(strlen(serial) + 1, sizeof(wchar_t));
    mbstowcs(info->serial_number, serial, strlen(serial) + 1);
    info->manufacturer_string = wcsdup(L"stepover");
    info->product_string = calloc(64, sizeof(wchar_t));
    swprintf(info->product_string, 64, L"Signature pad G%d", product >> 8);
    info->interface_number = 0;
    return info;
}

void hid_free_enumeration(struct hid_device_info *devices) {
    while (devices) {
        struct hid_device_info *next = devices->next;
        free(devices->path);
        free(devices->serial_number);
        free(devices->manufacturer_string);
        free(devices->product_string);
        free(devices);
        devices = next;
    }
}

/* Opens the pad: it reads [pad] afresh and makes a new key pair. */
hid_device *hid_open_path(const char *path) {
    char serial[64];
    int product;
    if (strcmp(path, PATH) || !read_pad(serial, sizeof serial, &product)) return NULL;
    EVP_PKEY *key = EVP_RSA_gen(2048);
    pthread_mutex_lock(&lock);
    EVP_PKEY_free(pad.key);
    pad.key = key;
    snprintf(pad.serial, sizeof pad.serial, "%s", serial);
    pad.product = product;
    pad.unplugged = 0;
    pad.mode = 1;
    pad.drawing = 0;
    pad.capture++;
    pad.hash_run++;
    pad.count = 0;
    pad.latest = calloc(1, sizeof(hid_device));
    hid_device *device = pad.latest;
    pthread_mutex_unlock(&lock);
    return device;
}

void hid_close(hid_device *device) {
    pthread_mutex_lock(&lock);
    if (device == pad.latest) {
        pad.latest = NULL;
        pad.capture++;
    }
    pthread_mutex_unlock(&lock);
    free(device);
}

int hid_send_feature_report(hid_device *device, const unsigned char *data, size_t length) {
    pthread_mutex_lock(&lock);
    int result = pad.unplugged ? -1 : (int) length;
    if (!pad.unplugged && length > 1) feature(data + 1, (int) length - 1);
    pthread_mutex_unlock(&lock);
    return result;
}

int hid_get_feature_report(hid_device *device, unsigned char *data, size_t length) {
    pthread_mutex_lock(&lock);
    int result = pad.unplugged ? -1 : (int) (length < 65 ? length : 65);
    if (result > 0) memcpy(data + 1, pad.reply, result - 1);
    pthread_mutex_unlock(&lock);
    return result;
}

int hid_write(hid_device *device, const unsigned char *data, size_t length) {
    return pad.unplugged ? -1 : (int) length;
}

/* The next input report, for the handle opened last; -1 once the pad has been pulled out. */
int hid_read_timeout(hid_device *device, unsigned char *data, size_t length, int milliseconds) {
    struct timespec until;
    int result = 0;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += milliseconds / 1000;
    until.tv_nsec += (milliseconds % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) { until.tv_sec++; until.tv_nsec -= 1000000000L; }
    pthread_mutex_lock(&lock);
    while (!pad.unplugged && !(device == pad.latest && pad.count)) {
        if (pthread_cond_timedwait(&arrived, &lock, &until) == ETIMEDOUT) break;
    }
    if (pad.unplugged) {
        result = -1;
    } else if (device == pad.latest && pad.count) {
        result = length < 64 ? (int) length : 64;
        memcpy(data, pad.queue[pad.head], result);
        pad.head = (pad.head + 1) % QUEUE;
        pad.count--;
    }
    pthread_mutex_unlock(&lock);
    return result;
}
