/*
 * Holds the per-kind byte limits for uploads: images up to 5 MiB and audio up to 32 MiB.
 */
package id.elvanor.play;

final class UploadPolicy {
static int max(String kind){
// 5*1024*1024 is 5,242,880 bytes, so one byte more fails size.
if("image".equals(kind))return 5*1024*1024;
if("audio".equals(kind))return 32*1024*1024;
throw new IllegalArgumentException("Jenis file tidak valid.");
}
// a negative size means unknown and is accepted
static void size(String kind,long size){
if(size==0L||size>max(kind))throw new IllegalArgumentException("image".equals(kind)?"Cover maksimal 5 MB dan tidak boleh kosong.":"Audio maksimal 32 MB dan tidak boleh kosong.");
}
}
