/* libeizo_download_core: the download store behind DownloadCore.java. Records live in
 * <filesDir>/eizo-downloads/store.json beside their media files; one mutex guards the store. */
#include <jni.h>
#include <cjson/cJSON.h>
#include <curl/curl.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>
#include <unistd.h>

static pthread_mutex_t store_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t holds_lock = PTHREAD_MUTEX_INITIALIZER;
/* Open video handles and reservations: {"handle","scope","kind","content_id"[,"nonce"]}. */
static cJSON *holds;

typedef struct { char scope[64], kind[208], content_id[208]; } key_t_;

static const char *str(const cJSON *object, const char *name) {
  const cJSON *item = cJSON_GetObjectItemCaseSensitive(object, name);
  return cJSON_IsString(item) ? item->valuestring : NULL;
}

static double num(const cJSON *object, const char *name) {
  const cJSON *item = cJSON_GetObjectItemCaseSensitive(object, name);
  return cJSON_IsNumber(item) ? item->valuedouble : 0;
}

static void set_str(cJSON *object, const char *name, const char *value) {
  cJSON_DeleteItemFromObjectCaseSensitive(object, name);
  cJSON_AddStringToObject(object, name, value);
}

static void set_num(cJSON *object, const char *name, double value) {
  cJSON_DeleteItemFromObjectCaseSensitive(object, name);
  cJSON_AddNumberToObject(object, name, value);
}

static int valid_id(const char *id) {
  size_t length = id ? strlen(id) : 0;
  if (length < 1 || length > 200) return 0;
  return strspn(id, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-") == length;
}

/* Reads {"scope","kind","content_id"} as DownloadTransfer checks it; kind defaults to video. */
static int parse_key(const cJSON *object, key_t_ *key) {
  const char *scope = str(object, "scope"), *kind = str(object, "kind"), *id = str(object, "content_id");
  if (!kind && !cJSON_GetObjectItemCaseSensitive(object, "kind")) kind = "video";
  if (!scope || strlen(scope) > 36 || !valid_id(kind) || !valid_id(id)) return 0;
  strcpy(key->scope, scope);
  strcpy(key->kind, kind);
  strcpy(key->content_id, id);
  return 1;
}

static int same_key(const cJSON *record, const key_t_ *key) {
  const char *scope = str(record, "scope"), *kind = str(record, "kind"), *id = str(record, "content_id");
  return scope && kind && id && !strcmp(scope, key->scope) && !strcmp(kind, key->kind) && !strcmp(id, key->content_id);
}

static void add_key(cJSON *object, const key_t_ *key) {
  cJSON_AddStringToObject(object, "scope", key->scope);
  cJSON_AddStringToObject(object, "kind", key->kind);
  cJSON_AddStringToObject(object, "content_id", key->content_id);
}

static int is_state(const cJSON *record, const char *states) {
  const char *state = str(record, "state");
  char padded[32];
  if (!state || strlen(state) > 20) return 0;
  snprintf(padded, sizeof padded, " %s ", state);
  return strstr(states, padded) != NULL;
}

static char *path_of(const char *root, const char *name, const char *suffix) {
  char *path = malloc(strlen(root) + strlen(name) + strlen(suffix) + 2);
  sprintf(path, "%s/%s%s", root, name, suffix);
  return path;
}

static void random_hex(char *out, int bytes) {
  unsigned char buffer[32];
  FILE *source = fopen("/dev/urandom", "rb");
  if (!source || fread(buffer, 1, bytes, source) != (size_t) bytes) {
    for (int i = 0; i < bytes; i++) buffer[i] = (unsigned char) rand();
  }
  if (source) fclose(source);
  for (int i = 0; i < bytes; i++) sprintf(out + 2 * i, "%02x", buffer[i]);
}

static int remove_file(const char *path) {
  return unlink(path) == 0 || errno == ENOENT ? 0 : -1;
}

static void remove_tree(const char *path) {
  DIR *dir = opendir(path);
  struct dirent *entry;
  while (dir && (entry = readdir(dir))) {
    if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, "..")) continue;
    char *child = path_of(path, entry->d_name, "");
    remove_tree(child);
    free(child);
  }
  if (dir) closedir(dir);
  if (rmdir(path) != 0) unlink(path);
}

/* <filesDir>/eizo-downloads, created on first use. */
static char *store_root(const char *files_dir) {
  char *root = path_of(files_dir, "eizo-downloads", "");
  mkdir(files_dir, 0700);
  mkdir(root, 0700);
  return root;
}

static cJSON *load_store(const char *root) {
  char *path = path_of(root, "store.json", "");
  FILE *file = fopen(path, "rb");
  cJSON *records = NULL;
  free(path);
  if (file) {
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    char *text = calloc(1, size + 1);
    rewind(file);
    if (fread(text, 1, size, file) == (size_t) size) records = cJSON_Parse(text);
    free(text);
    fclose(file);
  }
  if (!cJSON_IsArray(records)) {
    cJSON_Delete(records);
    records = cJSON_CreateArray();
  }
  return records;
}

/* Writes the records to a temporary file and renames it over store.json. */
static int save_store(const char *root, const cJSON *records) {
  char *path = path_of(root, "store.json", ""), *temporary = path_of(root, "store.json", ".tmp");
  char *text = cJSON_PrintUnformatted(records);
  FILE *file = fopen(temporary, "wb");
  int status = file && fputs(text, file) >= 0 ? 0 : -1;
  if (file && fclose(file) != 0) status = -1;
  if (status == 0 && rename(temporary, path) != 0) status = -1;
  free(text);
  free(path);
  free(temporary);
  return status;
}

static cJSON *find_record(cJSON *records, const key_t_ *key) {
  cJSON *record;
  cJSON_ArrayForEach(record, records) if (same_key(record, key)) return record;
  return NULL;
}

/* A record as callers see it. */
static cJSON *public_record(const cJSON *record) {
  static const char *fields[] = {"scope", "kind", "content_id", "state", "url", "total", "written"};
  cJSON *copy = cJSON_CreateObject();
  for (int i = 0; i < 7; i++) {
    cJSON *item = cJSON_GetObjectItemCaseSensitive(record, fields[i]);
    if (item) cJSON_AddItemToObject(copy, fields[i], cJSON_Duplicate(item, 1));
  }
  return copy;
}

static jstring envelope(JNIEnv *env, cJSON *result) {
  cJSON *out = cJSON_CreateObject();
  cJSON_AddBoolToObject(out, "ok", 1);
  cJSON_AddItemToObject(out, "result", result ? result : cJSON_CreateNull());
  char *text = cJSON_PrintUnformatted(out);
  jstring answer = (*env)->NewStringUTF(env, text);
  free(text);
  cJSON_Delete(out);
  return answer;
}

static jstring failure(JNIEnv *env, const char *code, const char *message) {
  cJSON *out = cJSON_CreateObject(), *error = cJSON_AddObjectToObject(out, "error");
  cJSON_AddBoolToObject(out, "ok", 0);
  cJSON_AddStringToObject(error, "code", code);
  cJSON_AddStringToObject(error, "message", message);
  char *text = cJSON_PrintUnformatted(out);
  jstring answer = (*env)->NewStringUTF(env, text);
  free(text);
  cJSON_Delete(out);
  return answer;
}

static char *utf(JNIEnv *env, jstring value) {
  if (!value) return NULL;
  const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
  char *copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, value, chars);
  return copy;
}

static int stopped(JNIEnv *env, jobject flag) {
  if (!flag) return 0;
  jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, flag), "get", "()Z");
  return (*env)->CallBooleanMethod(env, flag, get);
}

/* Applies pause, resume or cancel; any change raises the generation so older tickets go stale. */
static void apply_control(cJSON *record, const char *action) {
  const char *next = NULL;
  if (!strcmp(action, "pause") && is_state(record, " queued waiting running ")) next = "paused";
  if (!strcmp(action, "resume") && is_state(record, " paused failed ")) next = "queued";
  if (!strcmp(action, "cancel") && !is_state(record, " cancelled ")) next = "cancelled";
  if (!next) return;
  set_str(record, "state", next);
  set_num(record, "generation", num(record, "generation") + 1);
}

static int held(const key_t_ *key) {
  int found = 0;
  cJSON *hold;
  pthread_mutex_lock(&holds_lock);
  if (holds) cJSON_ArrayForEach(hold, holds) found |= same_key(hold, key);
  pthread_mutex_unlock(&holds_lock);
  return found;
}

static cJSON *add_hold(const key_t_ *key, const char *nonce) {
  char handle[33];
  cJSON *hold;
  pthread_mutex_lock(&holds_lock);
  if (!holds) holds = cJSON_CreateArray();
  if (nonce) cJSON_ArrayForEach(hold, holds) {
    const char *existing = str(hold, "nonce");
    if (existing && !strcmp(existing, nonce)) {
      cJSON *result = cJSON_CreateString(str(hold, "handle"));
      pthread_mutex_unlock(&holds_lock);
      return result;
    }
  }
  random_hex(handle, 16);
  hold = cJSON_CreateObject();
  cJSON_AddStringToObject(hold, "handle", handle);
  add_key(hold, key);
  if (nonce) cJSON_AddStringToObject(hold, "nonce", nonce);
  cJSON_AddItemToArray(holds, hold);
  pthread_mutex_unlock(&holds_lock);
  return cJSON_CreateString(handle);
}

/* Drops a hold; with reservations_only, only one that a reserve made. */
static int drop_hold(const char *handle, int reservations_only) {
  int index = 0, dropped = 0;
  cJSON *hold;
  pthread_mutex_lock(&holds_lock);
  if (holds && handle) cJSON_ArrayForEach(hold, holds) {
    if (!strcmp(str(hold, "handle"), handle) && (!reservations_only || str(hold, "nonce"))) {
      cJSON_DeleteItemFromArray(holds, index);
      dropped = 1;
      break;
    }
    index++;
  }
  pthread_mutex_unlock(&holds_lock);
  return dropped;
}

static cJSON *new_record(const key_t_ *key, const char *url) {
  char file[33];
  cJSON *record = cJSON_CreateObject();
  random_hex(file, 16);
  add_key(record, key);
  cJSON_AddStringToObject(record, "state", "queued");
  cJSON_AddStringToObject(record, "url", url);
  cJSON_AddNumberToObject(record, "total", 0);
  cJSON_AddNumberToObject(record, "written", 0);
  cJSON_AddStringToObject(record, "owner", "");
  cJSON_AddNumberToObject(record, "generation", 0);
  cJSON_AddStringToObject(record, "file", file);
  return record;
}

/* Removes a record's media and partial files; -1 when either could not be removed. */
static int remove_files(const char *root, const cJSON *record) {
  char *media = path_of(root, str(record, "file"), ""), *partial = path_of(root, str(record, "file"), ".part");
  int status = remove_file(media) | remove_file(partial);
  free(media);
  free(partial);
  return status;
}

/* Runs one command on the loaded records; *changed says whether they must be saved. */
static jstring run_command(JNIEnv *env, const char *root, cJSON *records, const cJSON *command, int *changed) {
  const char *type = str(command, "type"), *action = str(command, "action");
  key_t_ key;
  if (!type) return failure(env, "invalid_request", "command.type is missing");
  if (!strcmp(type, "list")) {
    const char *scope = str(command, "scope");
    cJSON *result = cJSON_CreateArray(), *record;
    if (!scope || strlen(scope) > 36) return failure(env, "invalid_request", "scope is invalid");
    cJSON_ArrayForEach(record, records) {
      if (!strcmp(str(record, "scope"), scope) && !is_state(record, " cancelled "))
        cJSON_AddItemToArray(result, public_record(record));
    }
    return envelope(env, result);
  }
  if (!strcmp(type, "control_if_current")) {
    const cJSON *ticket = cJSON_GetObjectItemCaseSensitive(command, "ticket");
    const char *owner = str(ticket, "owner");
    if (!parse_key(ticket, &key) || !owner || !cJSON_IsNumber(cJSON_GetObjectItemCaseSensitive(ticket, "generation")) ||
        !action || (strcmp(action, "pause") && strcmp(action, "cancel")))
      return failure(env, "invalid_request", "ticket or action is invalid");
    cJSON *record = find_record(records, &key);
    if (!record || !is_state(record, " running ") || strcmp(str(record, "owner"), owner) ||
        num(record, "generation") != num(ticket, "generation"))
      return envelope(env, NULL);
    apply_control(record, action);
    *changed = 1;
    return envelope(env, public_record(record));
  }
  if (strcmp(type, "enqueue") && strcmp(type, "get") && strcmp(type, "control"))
    return failure(env, "unknown_command", "unknown command type");
  if (!parse_key(cJSON_GetObjectItemCaseSensitive(command, "key"), &key))
    return failure(env, "invalid_request", "key is invalid");
  cJSON *record = find_record(records, &key);
  if (!strcmp(type, "get")) return envelope(env, record ? public_record(record) : NULL);
  if (!strcmp(type, "control")) {
    if (!action || (strcmp(action, "pause") && strcmp(action, "resume") && strcmp(action, "cancel")))
      return failure(env, "invalid_request", "action is invalid");
    if (!record) return envelope(env, NULL);
    apply_control(record, action);
    *changed = 1;
    return envelope(env, public_record(record));
  }
  const char *url = str(command, "url");
  if (!url || (strncmp(url, "https://", 8) && strncmp(url, "http://", 7)))
    return failure(env, "invalid_request", "url is invalid");
  if (record && !is_state(record, " failed cancelled ")) return envelope(env, public_record(record));
  if (record) {
    /* A failed or cancelled download starts over, and its earlier tickets go stale. */
    remove_files(root, record);
    set_str(record, "state", "queued");
    set_str(record, "url", url);
    set_num(record, "total", 0);
    set_num(record, "written", 0);
    set_num(record, "generation", num(record, "generation") + 1);
  } else {
    cJSON_AddItemToArray(records, record = new_record(&key, url));
  }
  *changed = 1;
  return envelope(env, public_record(record));
}

JNIEXPORT jstring JNICALL Java_com_lanlaren_eizo_downloads_DownloadCore_dispatch(JNIEnv *env, jclass type, jstring files_dir, jstring request) {
  char *dir = utf(env, files_dir), *text = utf(env, request);
  cJSON *parsed = text ? cJSON_Parse(text) : NULL;
  const cJSON *version = cJSON_GetObjectItemCaseSensitive(parsed, "version");
  const cJSON *command = cJSON_GetObjectItemCaseSensitive(parsed, "command");
  jstring answer;
  if (!dir || !cJSON_IsNumber(version) || !cJSON_IsObject(command)) {
    answer = failure(env, "invalid_request", "request is not a versioned command");
  } else if (version->valuedouble != 1) {
    answer = failure(env, "unsupported_version", "only version 1 is supported");
  } else {
    char *root = store_root(dir);
    int changed = 0;
    pthread_mutex_lock(&store_lock);
    cJSON *records = load_store(root);
    answer = run_command(env, root, records, command, &changed);
    if (changed && save_store(root, records) != 0) answer = failure(env, "io_error", "the store could not be saved");
    pthread_mutex_unlock(&store_lock);
    cJSON_Delete(records);
    free(root);
  }
  cJSON_Delete(parsed);
  free(dir);
  free(text);
  return answer;
}

/* Removes cancelled records with their files, and partial files that no live record owns. */
JNIEXPORT jint JNICALL Java_com_lanlaren_eizo_downloads_DownloadCore_maintenance(JNIEnv *env, jclass type, jstring files_dir, jobject flag) {
  char *dir = utf(env, files_dir), *root = store_root(dir);
  int status = 0, index = 0;
  key_t_ key;
  pthread_mutex_lock(&store_lock);
  cJSON *records = load_store(root), *record = records->child;
  while (record && status == 0) {
    cJSON *next = record->next;
    if (stopped(env, flag)) status = 2;
    else if (is_state(record, " cancelled ") && parse_key(record, &key) && !held(&key)) {
      if (remove_files(root, record)) status = 2;
      else cJSON_DeleteItemFromArray(records, index--);
    }
    record = next;
    index++;
  }
  DIR *folder = status == 0 ? opendir(root) : NULL;
  struct dirent *entry;
  while (folder && status == 0 && (entry = readdir(folder))) {
    size_t length = strlen(entry->d_name);
    int owned = 0;
    if (length < 6 || strcmp(entry->d_name + length - 5, ".part")) continue;
    if (stopped(env, flag)) status = 2;
    cJSON_ArrayForEach(record, records) {
      const char *file = str(record, "file");
      owned |= file && strlen(file) == length - 5 && !strncmp(file, entry->d_name, length - 5) &&
        (!is_state(record, " failed ") || (parse_key(record, &key) && held(&key)));
    }
    char *partial = path_of(root, entry->d_name, "");
    if (!owned && status == 0 && remove_file(partial)) status = 2;
    free(partial);
  }
  if (folder) closedir(folder);
  if (save_store(root, records) != 0) status = 2;
  pthread_mutex_unlock(&store_lock);
  cJSON_Delete(records);
  free(root);
  free(dir);
  return status;
}

JNIEXPORT jstring JNICALL Java_com_lanlaren_eizo_downloads_DownloadCore_openVideo(JNIEnv *env, jclass type, jstring files_dir, jstring request, jobject flag) {
  char *dir = utf(env, files_dir), *text = utf(env, request);
  cJSON *parsed = text ? cJSON_Parse(text) : NULL, *result = NULL;
  key_t_ key;
  jstring answer;
  cJSON_DeleteItemFromObjectCaseSensitive(parsed, "kind");
  if (stopped(env, flag)) {
    answer = failure(env, "cancelled", "playback context closed");
  } else if (!dir || !parse_key(parsed, &key)) {
    answer = failure(env, "invalid_request", "scope or content_id is invalid");
  } else {
    char *root = store_root(dir), *media = NULL;
    struct stat info;
    pthread_mutex_lock(&store_lock);
    cJSON *records = load_store(root), *record = find_record(records, &key);
    if (record && is_state(record, " completed ")) media = path_of(root, str(record, "file"), "");
    if (media && stat(media, &info) == 0) {
      result = cJSON_CreateObject();
      cJSON_AddItemToObject(result, "handle", add_hold(&key, NULL));
      cJSON_AddStringToObject(result, "path", media);
    }
    pthread_mutex_unlock(&store_lock);
    answer = result ? envelope(env, result) : failure(env, "not_downloaded", "the video is not downloaded");
    cJSON_Delete(records);
    free(media);
    free(root);
  }
  cJSON_Delete(parsed);
  free(dir);
  free(text);
  return answer;
}

JNIEXPORT void JNICALL Java_com_lanlaren_eizo_downloads_DownloadCore_closeVideo(JNIEnv *env, jclass type, jstring handle) {
  char *text = utf(env, handle);
  drop_hold(text, 0);
  free(text);
}

JNIEXPORT jstring JNICALL Java_com_lanlaren_eizo_downloads_DownloadCore_resourceCommand(JNIEnv *env, jclass type, jstring files_dir, jstring request) {
  char *text = utf(env, request);
  cJSON *parsed = text ? cJSON_Parse(text) : NULL;
  const char *action = str(parsed, "action"), *nonce = str(parsed, "nonce");
  key_t_ key;
  jstring answer;
  if (action && !strcmp(action, "reserve") && nonce && parse_key(parsed, &key)) {
    cJSON *result = cJSON_CreateObject();
    cJSON_AddItemToObject(result, "handle", add_hold(&key, nonce));
    answer = envelope(env, result);
  } else if (action && !strcmp(action, "release") && str(parsed, "handle")) {
    answer = envelope(env, cJSON_CreateBool(drop_hold(str(parsed, "handle"), 1)));
  } else {
    answer = failure(env, "invalid_request", "unknown or incomplete resource command");
  }
  cJSON_Delete(parsed);
  free(text);
  return answer;
}

/* Copies a file, checking the stop flag between chunks; 1 when stopped, -1 on an I/O error. */
static int copy_file(JNIEnv *env, jobject flag, const char *from, const char *to) {
  char buffer[65536];
  size_t count;
  int status = 0;
  FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
  if (!in || !out) status = -1;
  while (status == 0 && (count = fread(buffer, 1, sizeof buffer, in)) > 0) {
    if (stopped(env, flag)) status = 1;
    else if (fwrite(buffer, 1, count, out) != count) status = -1;
  }
  if (in) fclose(in);
  if (out && fclose(out) != 0 && status == 0) status = -1;
  return status;
}

/* Stages the files of earlier downloads, with the records they will add, under staging/. */
JNIEXPORT jstring JNICALL Java_com_lanlaren_eizo_downloads_DownloadCore_prepareMigration(JNIEnv *env, jclass type, jstring files_dir, jstring request, jobject flag) {
  char *dir = utf(env, files_dir), *text = utf(env, request), name[33], number[24];
  cJSON *parsed = text ? cJSON_Parse(text) : NULL, *item, *staged = cJSON_CreateArray();
  const cJSON *items = cJSON_GetObjectItemCaseSensitive(parsed, "items");
  key_t_ key;
  int status = dir && cJSON_IsArray(items) ? 0 : -2, count = 0;
  cJSON_ArrayForEach(item, items) if (!parse_key(item, &key) || !str(item, "path")) status = -2;
  char *root = dir ? store_root(dir) : NULL, *staging = root ? path_of(root, "staging", "") : NULL, *folder = NULL;
  jstring answer;
  if (status == 0) {
    mkdir(staging, 0700);
    random_hex(name, 16);
    folder = path_of(staging, name, "");
    if (mkdir(folder, 0700) != 0) status = -1;
  }
  if (status == 0 && stopped(env, flag)) status = 1;
  if (status == 0) cJSON_ArrayForEach(item, items) {
    struct stat info;
    if (stopped(env, flag)) status = 1;
    if (status != 0) break;
    if (stat(str(item, "path"), &info) != 0 || !S_ISREG(info.st_mode)) continue;
    parse_key(item, &key);
    snprintf(number, sizeof number, "%d", count);
    char *target = path_of(folder, number, ".media");
    status = copy_file(env, flag, str(item, "path"), target);
    free(target);
    cJSON *entry = cJSON_CreateObject();
    add_key(entry, &key);
    cJSON_AddStringToObject(entry, "file", number);
    cJSON_AddItemToArray(staged, entry);
    count++;
  }
  if (status == 0 && save_store(folder, staged) != 0) status = -1;
  if (status == 0) {
    cJSON *result = cJSON_CreateObject();
    cJSON_AddStringToObject(result, "path", folder);
    cJSON_AddNumberToObject(result, "count", count);
    answer = envelope(env, result);
  } else {
    if (folder) remove_tree(folder);
    answer = status == 1 ? failure(env, "cancelled", "migration stopped")
      : status == -2 ? failure(env, "invalid_request", "items are invalid")
      : failure(env, "io_error", "files could not be staged");
  }
  cJSON_Delete(staged);
  cJSON_Delete(parsed);
  free(folder);
  free(staging);
  free(root);
  free(dir);
  free(text);
  return answer;
}

/* Moves a staged folder's files into the store as completed records. */
JNIEXPORT jstring JNICALL Java_com_lanlaren_eizo_downloads_DownloadCore_activateMigration(JNIEnv *env, jclass type, jstring files_dir, jstring request) {
  char *dir = utf(env, files_dir), *path = utf(env, request), *root = store_root(dir);
  char *staging = path_of(root, "staging", ""), real_staging[PATH_MAX], real_path[PATH_MAX];
  struct stat info;
  jstring answer;
  mkdir(staging, 0700);
  size_t length = realpath(staging, real_staging) ? strlen(real_staging) : 0;
  if (!path || !length || !realpath(path, real_path) || strncmp(real_path, real_staging, length) ||
      real_path[length] != '/' || stat(real_path, &info) != 0 || !S_ISDIR(info.st_mode)) {
    answer = failure(env, "invalid_request", "path is not a staged migration");
  } else {
    cJSON *staged = load_store(real_path), *item;
    int imported = 0, status = 0;
    key_t_ key;
    pthread_mutex_lock(&store_lock);
    cJSON *records = load_store(root);
    cJSON_ArrayForEach(item, staged) {
      cJSON *record;
      if (!parse_key(item, &key) || !str(item, "file")) continue;
      record = find_record(records, &key);
      if (record && !is_state(record, " failed cancelled ")) continue;
      char *from = path_of(real_path, str(item, "file"), ".media");
      if (stat(from, &info) == 0) {
        if (record) remove_files(root, record);
        else cJSON_AddItemToArray(records, record = new_record(&key, ""));
        char *to = path_of(root, str(record, "file"), "");
        if (rename(from, to) == 0) {
          set_str(record, "state", "completed");
          set_str(record, "url", "");
          set_num(record, "total", info.st_size);
          set_num(record, "written", info.st_size);
          set_num(record, "generation", num(record, "generation") + 1);
          imported++;
        } else {
          status = -1;
        }
        free(to);
      }
      free(from);
    }
    if (imported && save_store(root, records) != 0) status = -1;
    pthread_mutex_unlock(&store_lock);
    if (status == 0) {
      remove_tree(real_path);
      cJSON *result = cJSON_CreateObject();
      cJSON_AddNumberToObject(result, "imported", imported);
      answer = envelope(env, result);
    } else {
      answer = failure(env, "io_error", "the staged migration could not be activated");
    }
    cJSON_Delete(records);
    cJSON_Delete(staged);
  }
  free(staging);
  free(root);
  free(path);
  free(dir);
  return answer;
}

typedef struct {
  JNIEnv *env;
  jobject callbacks;
  jmethodID is_stopped, network_allowed, on_progress;
  CURL *curl;
  const char *root, *owner, *partial;
  key_t_ key;
  double generation, last_check;
  FILE *out;
  long long offset, total, written;
  int stop; /* 1: stopped or no allowed network; 2: the claim is no longer current */
} transfer_t;

static int call_bool(transfer_t *t, jmethodID method, int on_error) {
  int value = (*t->env)->CallBooleanMethod(t->env, t->callbacks, method);
  if (!(*t->env)->ExceptionCheck(t->env)) return value;
  (*t->env)->ExceptionClear(t->env);
  return on_error;
}

/* Sets the record's state and progress while the claim is current; a lost claim answers 0. */
static int finish(transfer_t *t, const char *state, int status, int check_only) {
  pthread_mutex_lock(&store_lock);
  cJSON *records = load_store(t->root), *record = find_record(records, &t->key);
  int current = record && is_state(record, " running ") && !strcmp(str(record, "owner"), t->owner) &&
    num(record, "generation") == t->generation;
  if (current && !check_only) {
    set_str(record, "state", state);
    set_num(record, "total", t->total < 0 ? 0 : t->total);
    set_num(record, "written", t->written);
    if (save_store(t->root, records) != 0) status = 2;
  }
  pthread_mutex_unlock(&store_lock);
  cJSON_Delete(records);
  return current ? status : 0;
}

static double now(void) {
  struct timespec time;
  clock_gettime(CLOCK_MONOTONIC, &time);
  return time.tv_sec + time.tv_nsec / 1e9;
}

static int on_check(void *user, curl_off_t dltotal, curl_off_t dlnow, curl_off_t ultotal, curl_off_t ulnow) {
  transfer_t *t = user;
  if (call_bool(t, t->is_stopped, 1) || !call_bool(t, t->network_allowed, 0)) t->stop = 1;
  else if (now() - t->last_check > 0.1) {
    t->last_check = now();
    if (!finish(t, NULL, 1, 1)) t->stop = 2;
  }
  return t->stop;
}

static size_t on_data(char *data, size_t size, size_t count, void *user) {
  transfer_t *t = user;
  long status = 0;
  curl_off_t length = -1;
  if (!t->out) {
    curl_easy_getinfo(t->curl, CURLINFO_RESPONSE_CODE, &status);
    if (status != 200 && status != 206) return 0;
    /* A server that ignores the range sends the whole file again. */
    if (status == 200) t->offset = 0;
    curl_easy_getinfo(t->curl, CURLINFO_CONTENT_LENGTH_DOWNLOAD_T, &length);
    t->total = length < 0 ? -1 : t->offset + length;
    t->written = t->offset;
    if (!(t->out = fopen(t->partial, t->offset ? "ab" : "wb"))) return 0;
  }
  if (on_check(t, 0, 0, 0, 0) || fwrite(data, size, count, t->out) != count) return 0;
  t->written += size * count;
  (*t->env)->CallVoidMethod(t->env, t->callbacks, t->on_progress, (jlong) (t->total < 0 ? 0 : t->total), (jlong) t->written);
  if ((*t->env)->ExceptionCheck(t->env)) (*t->env)->ExceptionClear(t->env);
  return size * count;
}

static pthread_once_t curl_once = PTHREAD_ONCE_INIT;
static void curl_start(void) { curl_global_init(CURL_GLOBAL_DEFAULT); }

/* Claims a queued, waiting or running video and fetches its url; 0 done, 1 failed, 2 retry. */
JNIEXPORT jint JNICALL Java_com_lanlaren_eizo_downloads_DownloadCore_transfer(JNIEnv *env, jclass type, jstring files_dir, jstring request, jobject callbacks) {
  char *dir = utf(env, files_dir), *text = utf(env, request), *url = NULL, *file = NULL;
  cJSON *parsed = text ? cJSON_Parse(text) : NULL;
  jclass kind = (*env)->GetObjectClass(env, callbacks);
  transfer_t t = {env, callbacks, (*env)->GetMethodID(env, kind, "isStopped", "()Z"),
    (*env)->GetMethodID(env, kind, "networkAllowed", "()Z"), (*env)->GetMethodID(env, kind, "onProgress", "(JJ)V")};
  int status = 0;
  cJSON_DeleteItemFromObjectCaseSensitive(parsed, "kind");
  t.owner = str(parsed, "owner");
  if (!dir || !t.owner || !parse_key(parsed, &t.key)) status = 1;
  t.root = dir ? store_root(dir) : NULL;
  if (status == 0) {
    pthread_mutex_lock(&store_lock);
    cJSON *records = load_store(t.root), *record = find_record(records, &t.key);
    if (record && is_state(record, " queued waiting running ")) {
      t.generation = num(record, "generation") + 1;
      t.total = num(record, "total");
      set_str(record, "owner", t.owner);
      set_num(record, "generation", t.generation);
      set_str(record, "state", "running");
      url = strdup(str(record, "url"));
      file = strdup(str(record, "file"));
      if (save_store(t.root, records) != 0) status = 2;
    }
    pthread_mutex_unlock(&store_lock);
    cJSON_Delete(records);
  }
  if (url && status == 0) {
    cJSON *ticket = cJSON_CreateObject();
    add_key(ticket, &t.key);
    cJSON_AddStringToObject(ticket, "owner", t.owner);
    cJSON_AddNumberToObject(ticket, "generation", t.generation);
    char *ticket_text = cJSON_PrintUnformatted(ticket);
    jstring ticket_string = (*env)->NewStringUTF(env, ticket_text);
    (*env)->CallVoidMethod(env, callbacks, (*env)->GetMethodID(env, kind, "onClaimed", "(Ljava/lang/String;)V"), ticket_string);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    free(ticket_text);
    cJSON_Delete(ticket);

    char *partial = path_of(t.root, file, ".part"), *media = path_of(t.root, file, ""), range[48];
    struct stat info;
    t.partial = partial;
    t.offset = t.written = stat(partial, &info) == 0 ? info.st_size : 0;
    if (!call_bool(&t, t.network_allowed, 0)) {
      status = finish(&t, "waiting", 2, 0);
    } else if (t.offset > 0 && t.offset == t.total) {
      status = -1; /* fetched before; only publication is left */
    } else {
      struct curl_slist *headers = NULL;
      long code = 0;
      pthread_once(&curl_once, curl_start);
      t.curl = curl_easy_init();
      t.total = -1;
      curl_easy_setopt(t.curl, CURLOPT_URL, url);
      curl_easy_setopt(t.curl, CURLOPT_FOLLOWLOCATION, 1L);
      curl_easy_setopt(t.curl, CURLOPT_NOSIGNAL, 1L);
      curl_easy_setopt(t.curl, CURLOPT_CONNECTTIMEOUT, 30L);
      curl_easy_setopt(t.curl, CURLOPT_LOW_SPEED_LIMIT, 1L);
      curl_easy_setopt(t.curl, CURLOPT_LOW_SPEED_TIME, 60L);
      curl_easy_setopt(t.curl, CURLOPT_WRITEFUNCTION, on_data);
      curl_easy_setopt(t.curl, CURLOPT_WRITEDATA, &t);
      curl_easy_setopt(t.curl, CURLOPT_XFERINFOFUNCTION, on_check);
      curl_easy_setopt(t.curl, CURLOPT_XFERINFODATA, &t);
      curl_easy_setopt(t.curl, CURLOPT_NOPROGRESS, 0L);
      if (t.offset > 0) {
        snprintf(range, sizeof range, "%lld-", t.offset);
        curl_easy_setopt(t.curl, CURLOPT_RANGE, range);
      }
      if (!strncmp(url, "https://studio.example/", 23)) {
        jstring cookie = (*env)->CallObjectMethod(env, callbacks, (*env)->GetMethodID(env, kind, "sessionCookie", "()Ljava/lang/String;"));
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        char *value = utf(env, cookie), *header = malloc((value ? strlen(value) : 0) + 9);
        if (value) {
          sprintf(header, "Cookie: %s", value);
          headers = curl_slist_append(headers, header);
          curl_easy_setopt(t.curl, CURLOPT_HTTPHEADER, headers);
        }
        free(header);
        free(value);
      }
      CURLcode result = curl_easy_perform(t.curl);
      curl_easy_getinfo(t.curl, CURLINFO_RESPONSE_CODE, &code);
      if (t.out && fclose(t.out) != 0 && result == CURLE_OK) result = CURLE_WRITE_ERROR;
      if (t.stop == 2) status = 0;
      else if (t.stop == 1 || code >= 500 || (result != CURLE_OK && (code == 200 || code == 206 || code == 0)))
        status = finish(&t, "waiting", 2, 0);
      else if (code != 200 && code != 206) status = finish(&t, "failed", 1, 0);
      else if (t.total >= 0 && t.written != t.total) status = finish(&t, "failed", 1, 0);
      else status = -1;
      if (t.total < 0) t.total = t.written;
      curl_slist_free_all(headers);
      curl_easy_cleanup(t.curl);
    }
    if (status == -1) {
      jmethodID publication = (*env)->GetMethodID(env, kind, "publicationAllowed", "()Z");
      if (!call_bool(&t, publication, 0)) status = finish(&t, "waiting", 2, 0);
      else if (!finish(&t, NULL, 1, 1)) status = 0;
      else if (rename(partial, media) != 0) status = finish(&t, "waiting", 2, 0);
      else status = finish(&t, "completed", 0, 0);
    }
    free(partial);
    free(media);
  }
  cJSON_Delete(parsed);
  free((char *) t.root);
  free(url);
  free(file);
  free(dir);
  free(text);
  return status;
}
