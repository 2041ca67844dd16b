-- Esquema MariaDB da rotina IntegracaoSapCancelamentosNFs; recria as tabelas.
DROP TABLE IF EXISTS TB_LogIntegracaoNota, TB_FaturamentoMes, TB_ItemNota, TB_Nota, TB_Configuracoes, TB_ServidorIntegracaoSap;

CREATE TABLE TB_Nota (
	IDNota BIGINT PRIMARY KEY,
	DataCancelamento DATETIME NULL,
	IDUsuarioCancelamento BIGINT NULL,
	IsIntegrado CHAR(1) NOT NULL DEFAULT 'N',
	IsCancelamentoIntegradoSAP CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE TB_ItemNota (
	IDItemNota BIGINT PRIMARY KEY,
	IDNota BIGINT NOT NULL,
	FOREIGN KEY (IDNota) REFERENCES TB_Nota (IDNota)
);

CREATE TABLE TB_FaturamentoMes (
	IDFaturamentoMes BIGINT AUTO_INCREMENT PRIMARY KEY,
	IDItemNota BIGINT NOT NULL,
	IDDocumentoSap BIGINT NULL,
	IsIntegrado CHAR(1) NOT NULL DEFAULT 'N',
	IsCancelado TINYINT(1) NOT NULL DEFAULT 0,
	FOREIGN KEY (IDItemNota) REFERENCES TB_ItemNota (IDItemNota)
);

CREATE TABLE TB_LogIntegracaoNota (
	IDLogIntegracaoNota BIGINT AUTO_INCREMENT PRIMARY KEY,
	Acao TEXT NOT NULL,
	TipoAcao VARCHAR(50) NOT NULL,
	DataLog DATETIME NOT NULL,
	IDNota BIGINT NOT NULL,
	IDUsuario BIGINT NULL,
	FOREIGN KEY (IDNota) REFERENCES TB_Nota (IDNota)
);

CREATE TABLE TB_Configuracoes (
	ChaveConfiguracao VARCHAR(100) PRIMARY KEY,
	ValorConfiguracao VARCHAR(255) NULL
);

-- Servidor da API de integração do SAP; a Senha é gravada com AES_ENCRYPT(senha, criptografia.chave)
CREATE TABLE TB_ServidorIntegracaoSap (
	IDServidorIntegracaoSap INT AUTO_INCREMENT PRIMARY KEY,
	URL VARCHAR(255) NOT NULL,
	Porta INT NOT NULL,
	Login VARCHAR(100) NULL,
	Senha VARBINARY(256) NULL
);
