/*
 * Stand-in for the SKF USB key library, written for this project: types, codes and the functions
 * the JNI side (jni.c) wraps. Layouts follow what the Java callers read (GMApiLib, dao/).
 */
#ifndef SKF_H
#define SKF_H
#include <limits.h>
#include <stdint.h>

typedef uint32_t ULONG;
typedef int BOOL;
typedef unsigned char BYTE;
typedef void *HANDLE;

#define SAR_OK 0
#define SAR_FAIL 0x0A000001
#define SAR_NOTSUPPORTYETERR 0x0A000003
#define SAR_FILEERR 0x0A000004
#define SAR_INVALIDHANDLEERR 0x0A000005
#define SAR_INVALIDPARAMERR 0x0A000006
#define SAR_READFILEERR 0x0A000007
#define SAR_WRITEFILEERR 0x0A000008
#define SAR_NOTINITIALIZEERR 0x0A00000C
#define SAR_INDATALENERR 0x0A000010
#define SAR_GENRANDERR 0x0A000012
#define SAR_RSADECERR 0x0A000019
#define SAR_KEYNOTFOUNTERR 0x0A00001B
#define SAR_BUFFER_TOO_SMALL 0x0A000020
#define SAR_DEVICE_REMOVED 0x0A000023
#define SAR_PIN_INCORRECT 0x0A000024
#define SAR_PIN_LOCKED 0x0A000025
#define SAR_PIN_LEN_RANGE 0x0A000027
#define SAR_USER_TYPE_INVALID 0x0A00002A
#define SAR_APPLICATION_EXISTS 0x0A00002C
#define SAR_USER_NOT_LOGGED_IN 0x0A00002D
#define SAR_APPLICATION_NOT_EXISTS 0x0A00002E
#define SAR_FILE_ALREADY_EXIST 0x0A00002F
#define SAR_FILE_NOT_EXIST 0x0A000031

#define ADMIN_TYPE 0
#define USER_TYPE 1
#define SECURE_ADM_ACCOUNT 0x01
#define SECURE_USER_ACCOUNT 0x10
#define SECURE_ANYONE_ACCOUNT 0xFF
#define SGD_SM1_ECB 0x101
#define SGD_SM1_CBC 0x102
#define SGD_SM4_ECB 0x401
#define SGD_SM4_CBC 0x402

#pragma pack(push, 1)
typedef struct { BYTE major, minor; } VERSION;
typedef struct {
	VERSION Version;
	char Manufacturer[64], Issuer[64], Label[32], SerialNumber[32]; /* offsets 2, 66, 130, 162 */
	VERSION HWVersion, FirmwareVersion;
	ULONG AlgSymCap, AlgAsymCap, AlgHashCap, DevAuthAlgId, TotalSpace, FreeSpace, MaxECCBufferSize,
		MaxBufferSize;
	BYTE Reserved[64];
} DEVINFO;
#pragma pack(pop)

typedef struct { BYTE r[64], s[64]; } ECCSIGNATUREBLOB;
typedef struct { BYTE XCoordinate[64], YCoordinate[64], HASH[32]; ULONG CipherLen; BYTE Cipher[1]; } ECCCIPHERBLOB;
/* The Java structures use NativeLong, i.e. C long. */
typedef struct { char FileName[32]; long FileSize, ReadRights, WriteRights; } FILEATTRIBUTE;
typedef struct { BYTE IV[32]; long IVLen, PaddingType, FeedBitLen; } BLOCKCIPHERPARAM;

ULONG SKF_Transmit(HANDLE hDev, BYTE *pbCommand, ULONG ulCommandLen, BYTE *pbData, ULONG *pulDataLen);
ULONG SKF_WaitForDevEvent(char *szDevName, ULONG *pulDevNameLen, ULONG *pulEvent);
ULONG SKF_CancelWaitForDevEvent(void);
ULONG SKF_EnumDev(BOOL bPresent, char *szNameList, ULONG *pulSize);
ULONG SKF_ConnectDev(const char *szName, HANDLE *phDev);
ULONG SKF_DisConnectDev(HANDLE hDev);
ULONG SKF_GetDevInfo(HANDLE hDev, DEVINFO *pInfo);
ULONG SKF_SetLabel(HANDLE hDev, const char *szLabel);
ULONG SKF_EnumApplication(HANDLE hDev, char *szAppName, ULONG *pulSize);
ULONG SKF_OpenApplication(HANDLE hDev, const char *szAppName, HANDLE *phApplication);
ULONG SKF_CloseApplication(HANDLE hApplication);
ULONG SKF_ChangePIN(HANDLE hApplication, ULONG ulPINType, const char *szOldPin, const char *szNewPin,
		ULONG *pulRetryCount);
ULONG SKF_EnumContainer(HANDLE hApplication, char *szContainerName, ULONG *pulSize);
ULONG SKF_OpenContainer(HANDLE hApplication, const char *szContainerName, HANDLE *phContainer);
ULONG SKF_CloseContainer(HANDLE hContainer);
ULONG SKF_ExportCertificate(HANDLE hContainer, BOOL bSignFlag, BYTE *pbCert, ULONG *pulCertLen);
#endif
